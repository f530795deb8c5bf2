package net.valnovia.mobile

import android.app.Application
import org.robolectric.RuntimeEnvironment
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SecureStoreTest {
  private val app = RuntimeEnvironment.getApplication()

  private fun text(source: BodySource) = (0 until source.pieces).joinToString("") { source.piece(it) }

  @Test
  fun keepsItemsAcrossStoresAndReportsChanges() {
    val store = SecureStore(app)
    val first = store.set(JSONObject().put("a", 1).put("b", "two").put("c", JSONObject().put("x", true)))
    assertEquals(JSONObject("""{"a":{"newValue":1},"b":{"newValue":"two"},"c":{"newValue":{"x":true}}}""").toString(),
      JSONObject(text(first)).toString())
    assertEquals("""{"b":"two"}""", store.get(listOf("b")))
    assertEquals("""{"a":1,"b":"two"}""", store.get(listOf("a", "b", "missing")))
    assertEquals("{}", store.get(listOf("missing")))
    val all = store.get(null)
    assertEquals(3, JSONObject(all).length())
    assertEquals(all.length, store.length(null))
    assertEquals(all, text(store.segments(null)))
    // Kept encrypted, and read back by a new store on the same app.
    val again = SecureStore(app)
    assertEquals("""{"a":1}""", again.get(listOf("a")))
    assertEquals("""{"a":{"oldValue":1,"newValue":5}}""", text(again.changes(mapOf("a" to "5"), again.setRaw(mapOf("a" to "5")))))
    again.remove(listOf("a"))
    assertEquals("""{"b":"two"}""", again.get(listOf("a", "b")))
    again.clear()
    assertEquals("{}", SecureStore(app).get(null))
    assertEquals(false, app.getSharedPreferences("valnovia-store", 0).all.values.any { "two" in it.toString() })
  }
}
