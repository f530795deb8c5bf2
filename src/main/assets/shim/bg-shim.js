// Background shim: the host's boot data (globalThis.__SQ_BOOT) is in place before this runs.
globalThis.__SQ_BOOT = globalThis.__SQ_BOOT || null;
