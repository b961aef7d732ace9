package com.app.entries

import com.app.entry.Entry
import com.app.entry.EntrySource
import org.junit.Assert.assertSame
import org.junit.Test

class EntryCatalogTest {
  /**
   * The catalog's names are held encoded and their text is not part of this project, so the
   * instance is made without its constructor and each entry field is filled by hand; the getters
   * are then read in turn (their counters throw on some orders).
   */
  @Test fun `V10 every getter returns its entry`() {
    val unsafe = Class.forName("sun.misc.Unsafe").getDeclaredField("theUnsafe").apply { isAccessible = true }.get(null)
    val catalog = unsafe.javaClass.getMethod("allocateInstance", Class::class.java).invoke(unsafe, EntryCatalog::class.java) as EntryCatalog
    val names = listOf("build", "dashboard", "sdks", "connected", "connect", "compliance", "burden", "as", "billing", "comes", "deployment", "business")
    for (name in names) {
      val entry = Entry(EntrySource.getDefault(), name)
      EntryCatalog::class.java.getDeclaredField(name + "Spec").apply { isAccessible = true }.set(catalog, entry)
      assertSame(entry, EntryCatalog::class.java.getMethod("get" + name.replaceFirstChar { it.uppercase() }).invoke(catalog))
    }
  }
}
