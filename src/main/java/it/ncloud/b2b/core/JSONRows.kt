/*
 * Parses UTF-8 JSON bytes into a tree of Value nodes and flattens an array of objects into rows of
 * column name to SQLValue. Parser keeps one cursor i that every read method moves forward, so the
 * methods must be called with i on the first byte they expect. parseValue drives the work: it
 * reads scalars through parseString and parseNumber, and it builds nested arrays and objects on
 * its own container stack. rows parses the input, finds the array (the top level or the field
 * named arrayKey), and turns each object element into a row through asRow.
 */
package it.ncloud.b2b.core

import java.io.ByteArrayOutputStream

/**
 * JSON 입력(배열, 또는 배열 필드를 가진 객체)을 타입화된 SQLValue 행으로 통일한다.
 * 토크나이저+재귀하강 파서를 자체 구현한다
 * (정수는 Long, 소수·지수는 Text 로 원문 그대로 남긴다).
 */
object JSONRows {
    /**
     * Errors report either a truncated input or the byte offset where an unexpected byte was
     * found.
     */
    class ParseError(message: String) : Exception(message) {
        companion object {
            fun unterminated() = ParseError("JSON 이 중간에 끊겼습니다")
            fun malformed(offset: Int) = ParseError("JSON 파싱 실패 (offset $offset)")
            fun notAnArray() = ParseError("최상위가 배열/객체가 아닙니다")
        }
    }

    /** 값 트리. 배열 안엔 값만, 객체 안엔 "string":값 쌍만. */
    sealed class Value {
        data class Scalar(val value: SQLValue) : Value()
        data class Arr(val items: List<Value>) : Value()
        data class Obj(val fields: Map<String, Value>) : Value()

        /** 값이 객체이면 스칼라 필드만 골라 행(이름→값) 으로. */
        val asRow: Map<String, SQLValue>?
            get() {
                /**
                 * Non-object values give null. Fields whose values are nested arrays or objects
                 * are dropped, so {"a":1,"b":[2]} gives the row {a=1}.
                 */
                val obj = this as? Obj ?: return null
                return obj.fields.mapNotNull { (k, v) -> (v as? Scalar)?.let { k to it.value } }.toMap()
            }

        val scalar: SQLValue?
            get() = (this as? Scalar)?.value
    }

    /**
     * The cursor i always points at the next unread byte of bytes.
     */
    private class Parser(val bytes: ByteArray) {
        var i = 0

        fun skipWhitespaceAndBOM() {
            // The UTF-8 byte order mark is recognised only at offset 0, before any other reading.
            if (bytes.size >= 3 && bytes[0] == 0xEF.toByte() && bytes[1] == 0xBB.toByte() && bytes[2] == 0xBF.toByte()) {
                i = 3
            }
            skipWhitespace()
        }

        fun skipWhitespace() {
            while (i < bytes.size) {
                when (bytes[i]) {
                    // Only space, tab, LF and CR count as whitespace.
                    0x20.toByte(), 0x09.toByte(), 0x0A.toByte(), 0x0D.toByte() -> i++
                    else -> return
                }
            }
        }

        /**
         * Each scalar, or a container closed as empty, is attached to the innermost open
         * container. A container is attached to its parent once its closing bracket is read. For
         * [1,{"a":2}] the stack holds Arr, then Arr and Obj; 2 fills key "a", "}" pops the Obj
         * into the Arr, and "]" pops the Arr and returns it.
         */
        fun parseValue(): Value {
            // 중첩된 배열/객체는 명시적 스택으로 처리해 입력의 중첩 깊이가 호출 스택에 쌓이지 않게 한다
            val stack = ArrayList<Value>()
            // Holds one pending key for each open object that is waiting for its value, so its top
            // always pairs with the topmost Obj.
            val keys = ArrayList<String>()
            while (true) {
                skipWhitespace()
                if (i >= bytes.size) throw ParseError.unterminated()
                // true and false become Int 1 and 0, and null becomes SQLValue.Null.
                var value: Value = when (bytes[i].toInt().toChar()) {
                    't' -> { expect("true"); Value.Scalar(SQLValue.Int(1)) }
                    'f' -> { expect("false"); Value.Scalar(SQLValue.Int(0)) }
                    'n' -> { expect("null"); Value.Scalar(SQLValue.Null) }
                    '"' -> Value.Scalar(SQLValue.Text(parseString()))
                    '[' -> {
                        i += 1 // '['
                        skipWhitespace()
                        if (i < bytes.size && bytes[i].toInt().toChar() == ']') {
                            i += 1
                            Value.Arr(mutableListOf())
                        } else {
                            // A non-empty array is pushed and left open, and the loop restarts to
                            // read its first element.
                            stack.add(Value.Arr(mutableListOf()))
                            continue
                        }
                    }
                    '{' -> {
                        i += 1 // '{'
                        skipWhitespace()
                        if (i < bytes.size && bytes[i].toInt().toChar() == '}') {
                            i += 1
                            Value.Obj(LinkedHashMap())
                        } else {
                            stack.add(Value.Obj(LinkedHashMap()))
                            // The first key is read at once, so the next pass of the loop reads
                            // its value.
                            keys.add(parseKey())
                            continue
                        }
                    }
                    else -> Value.Scalar(parseNumber())
                }
                while (true) {
                    // With no open container, the finished value is the whole document.
                    val top = stack.lastOrNull() ?: return value
                    when (top) {
                        is Value.Arr -> (top.items as MutableList<Value>).add(value)
                        is Value.Obj -> (top.fields as MutableMap<String, Value>)[keys.removeAt(keys.size - 1)] = value
                        else -> {}
                    }
                    skipWhitespace()
                    if (i >= bytes.size) throw ParseError.unterminated()
                    val c = bytes[i].toInt().toChar()
                    if (c == ',') {
                        i += 1
                        // After a comma inside an object, the next key is consumed here, before
                        // the outer loop reads its value.
                        if (top is Value.Obj) keys.add(parseKey())
                        break
                    }
                    // A closing bracket must match the type of the top container, so [1} fails
                    // with malformed.
                    if ((c == ']' && top is Value.Arr) || (c == '}' && top is Value.Obj)) {
                        i += 1
                        stack.removeAt(stack.size - 1)
                        // The closed container now becomes the value to attach to its own parent,
                        // which the next pass of this loop does.
                        value = top
                        continue
                    }
                    throw ParseError.malformed(i)
                }
            }
        }

        /**
         * Reads "key" followed by ':' and leaves i just after the colon.
         */
        private fun parseKey(): String {
            skipWhitespace()
            val key = parseString() // 객체 키는 string 만 허용
            skipWhitespace()
            if (i >= bytes.size || bytes[i].toInt().toChar() != ':') throw ParseError.malformed(i)
            i += 1
            return key
        }

        fun parseObject(): Value = parseValue() // '{' 위치에서 호출

        fun parseArray(): Value = parseValue() // '[' 위치에서 호출

        /**
         * Collects raw bytes and decodes them once at the end as UTF-8. Multibyte characters
         * therefore pass through unchanged, and only escapes are rewritten.
         */
        fun parseString(): String {
            if (i >= bytes.size || bytes[i].toInt().toChar() != '"') throw ParseError.malformed(i)
            i += 1
            val out = ByteArrayOutputStream()
            while (true) {
                if (i >= bytes.size) throw ParseError.unterminated()
                val c = bytes[i].toInt().toChar()
                when {
                    c == '"' -> break
                    c == '\\' -> {
                        i += 1
                        if (i >= bytes.size) throw ParseError.unterminated()
                        when (bytes[i].toInt().toChar()) {
                            '"' -> { out.write('"'.code); i += 1 }
                            '\\' -> { out.write('\\'.code); i += 1 }
                            '/' -> { out.write('/'.code); i += 1 }
                            'b' -> { out.write(0x08); i += 1 }
                            'f' -> { out.write(0x0C); i += 1 }
                            'n' -> { out.write('\n'.code); i += 1 }
                            'r' -> { out.write('\r'.code); i += 1 }
                            't' -> { out.write('\t'.code); i += 1 }
                            'u' -> out.write(parseUnicodeEscape().toByteArray(Charsets.UTF_8))
                            else -> throw ParseError.malformed(i)
                        }
                    }
                    else -> {
                        // 멀티바이트 UTF-8 시퀀스를 바이트 그대로 복사
                        out.write(bytes[i].toInt() and 0xFF)
                        i += 1
                    }
                }
            }
            // Moves past the closing quote that ended the loop.
            i += 1 // closing quote
            return String(out.toByteArray(), Charsets.UTF_8)
        }

        private fun parseHex4(): Int {
            if (i + 4 >= bytes.size) throw ParseError.unterminated()
            var value = 0
            for (offset in 1..4) {
                val b = bytes[i + offset].toInt() and 0xFF
                val digit = when {
                    b in 0x30..0x39 -> b - 0x30
                    b in 0x41..0x46 -> b - 0x41 + 10
                    b in 0x61..0x66 -> b - 0x61 + 10
                    else -> throw ParseError.malformed(i + offset)
                }
                value = (value shl 4) or digit
            }
            i += 5
            return value
        }

        fun parseUnicodeEscape(): String {
            val first = parseHex4()
            // 상위 서로게이트 뒤에 \u 가 이어지면 하위 서로게이트와 합친다
            if (first in 0xD800..0xDBFF &&
                i + 1 < bytes.size &&
                bytes[i].toInt().toChar() == '\\' &&
                bytes[i + 1].toInt().toChar() == 'u'
            ) {
                // Moves past the backslash, so i rests on 'u' as parseHex4 requires.
                i += 1
                val second = parseHex4()
                if (second in 0xDC00..0xDFFF) {
                    val scalar = 0x10000 + ((first - 0xD800) shl 10) + (second - 0xDC00)
                    return String(Character.toChars(scalar))
                }
                // If the second escape is not a low surrogate, both code units are kept as they
                // are.
                return "" + first.toChar() + second.toChar()
            }
            return first.toChar().toString()
        }

        /**
         * Integer literals that fit in a Long become Int. Decimals, exponents and overflowing
         * integers stay as Text with their exact source spelling: 12 gives Int(12), 1.5e3 gives
         * Text("1.5e3"), and 99999999999999999999 gives Text.
         */
        fun parseNumber(): SQLValue {
            val start = i
            if (i < bytes.size && (bytes[i].toInt().toChar() == '-' || bytes[i].toInt().toChar() == '+')) i += 1
            var sawDot = false
            var sawExp = false
            var sawDigit = false
            while (i < bytes.size) {
                val b = bytes[i].toInt() and 0xFF
                when {
                    b in 0x30..0x39 -> { i += 1; sawDigit = true }
                    b.toChar() == '.' && !sawDot && !sawExp -> { sawDot = true; i += 1 }
                    (b.toChar() == 'e' || b.toChar() == 'E') && !sawExp && sawDigit -> {
                        sawExp = true
                        i += 1
                        if (i < bytes.size && (bytes[i].toInt().toChar() == '+' || bytes[i].toInt().toChar() == '-')) i += 1
                    }
                    else -> break
                }
            }
            // A lone sign or a lone dot has no digit and is rejected with the offset where the
            // number started.
            if (!sawDigit) throw ParseError.malformed(start)
            val literal = String(bytes, start, i - start, Charsets.UTF_8)
            if (!sawDot && !sawExp) {
                literal.toLongOrNull()?.let { return SQLValue.Int(it) }
            }
            return SQLValue.Text(literal)
        }

        /**
         * Compares byte by byte at the cursor and advances past the word only when every byte
         * matches.
         */
        fun expect(word: String) {
            val wb = word.toByteArray(Charsets.UTF_8)
            if (i + wb.size > bytes.size) throw ParseError.malformed(i)
            for (k in wb.indices) {
                if (bytes[i + k] != wb[k]) throw ParseError.malformed(i)
            }
            i += wb.size
        }
    }

    /** UTF-8 JSON 바이트 → Value 트리. */
    fun parse(data: ByteArray): Value {
        val parser = Parser(data)
        // The BOM check runs only here, at the start of the document.
        parser.skipWhitespaceAndBOM()
        return parser.parseValue()
    }

    /** 문자열 JSON → Value 트리. */
    fun parse(text: String): Value = parse(text.toByteArray(Charsets.UTF_8))

    /**
     * 최상위가 배열이거나, 객체면 [arrayKey] 배열 필드의 row 들을 돌려준다.
     * 객체가 아닌 항목은 건너뛴다.
     */
    fun rows(data: ByteArray, arrayKey: String? = null): List<Map<String, SQLValue>> {
        // When arrayKey is null or names a field that is not an array, an object root fails with
        // notAnArray.
        val arr = when (val root = parse(data)) {
            is Value.Arr -> root
            is Value.Obj -> (root.fields[arrayKey] as? Value.Arr) ?: throw ParseError.notAnArray()
            else -> throw ParseError.notAnArray()
        }
        // Elements that are not objects produce no row and are skipped.
        return arr.items.mapNotNull { it.asRow }
    }

    /** 문자열 JSON → rows. */
    fun rows(text: String, arrayKey: String? = null): List<Map<String, SQLValue>> =
        rows(text.toByteArray(Charsets.UTF_8), arrayKey)
}
