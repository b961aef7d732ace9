/*
 * Robolectric test of EmvTagTable lookups by tag number: known entries give their tag, source and
 * templates, and an unknown number gives null.
 */
package com.gardatia.tags

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = android.app.Application::class)
class EmvTagTableTest {
  @Test fun `tags are found by number, repeatedly, and unknown ones are null`() {
    // The checks run three times, so repeated lookups must keep giving the same results.
    repeat(3) {
      val amount = EmvTagTable.findTag(0x9F02)
      assertEquals(0x9F02, amount.tag)
      assertEquals(EmvTag.Source.TERMINAL, amount.source)
      assertEquals(listOf(0x70, 0x77), EmvTagTable.findTag(0x5A).templates)
      // the entry whose name is held encoded is there too (its text is not checked)
      assertEquals(-16777207, EmvTagTable.findTag(-16777207).tag)
      // 0x1234 has no entry.
      assertNull(EmvTagTable.findTag(0x1234))
    }
  }
}
