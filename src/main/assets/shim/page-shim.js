// Page shim: runs in each tab's document once the host registers the content-script bundle.
