/*
 * Holds a fixed set of decoded name strings and Entry objects, each built once in the constructor
 * and then only read. Every value comes from one of two private decoders, decodeA or decodeB,
 * which writes its result into a one-slot Object array; the constructor interns the string and
 * either stores it directly or wraps it in a new Entry with EntrySource.getDefault(). Each getter
 * returns one prebuilt Entry and also advances the two static counters modulo 128. Those counters
 * are shared by all instances, so the branch a getter takes depends on every earlier getter call.
 */
package com.app.entries;

import android.graphics.Color;
import android.media.AudioTrack;
import android.os.SystemClock;
import android.text.AndroidCharacter;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;

import com.app.cipher.BlockCipherState;
import com.app.cipher.StreamCipherState;
import com.app.entry.Entry;
import com.app.entry.EntrySource;

public final class EntryCatalog {
    // Counters stirred on every getter call; some parity states raise an exception.
    private static int getCounter = 0;
    /**
     * Starts at 1 while getCounter starts at 0. For example, a first call to getBuild sets
     * getCounter to (1 + 123) % 128 = 124, then sets focusCounter to (124 + 27) % 128 = 23.
     */
    private static int focusCounter = 1;
    /**
     * This key word, together with choiceKey, experienceKey and environmentsKey, forms the four
     * 16-bit key words that decodeA mixes into each round.
     */
    private static char evenKey = 59558;
    /**
     * Every char that decodeB produces is XORed with this value and with developmentKey and
     * enableKey.
     */
    private static char forKey2 = 43534;
    private static char experienceKey = 3920;
    private static long developmentKey = 0L;
    private static char choiceKey = 15571;
    private static char environmentsKey = 54103;
    private static int enableKey = 0;

    /**
     * The twelve name fields below are set once in the constructor. No getter in this class
     * returns them.
     */
    private final String stripeName;

    private final String saasName;

    private final String terminalName;

    private final String youName;

    private final String accountsName;

    private final String andName;

    private final String accessoriesName;

    private final String aName;

    private final String atName;

    private final String buildingName;

    private final String canName;

    private final String builtName;

    /**
     * Like the other five non-final Entry fields, this one is assigned only in the constructor
     * within this class.
     */
    private Entry comesSpec;

    private final Entry dashboardSpec;

    private final Entry buildSpec;

    private Entry connectedSpec;

    private final Entry sdksSpec;

    private Entry burdenSpec;

    private final Entry connectSpec;

    private Entry complianceSpec;

    private final Entry asSpec;

    private Entry businessSpec;

    private final Entry billingSpec;

    private Entry deploymentSpec;

    /**
     * Each block calls a decoder with stored text and a computed int, reads the string from slot 0
     * of a fresh one-element array, and interns it. Interning makes equal names share one String
     * instance. The twelve plain names are decoded first, then the twelve entries.
     */
    EntryCatalog() {
        String stripeName0;
        Object[] _st;
        // For decodeA, the int argument is how many decrypted chars are kept. It must not exceed
        // the length of the input text.
        decodeA("", 12 - TextUtils.indexOf("", "", 0),
                _st = new Object[1]);
        stripeName0 = (String) _st[0];
        stripeName = stripeName0.intern();

        String saasName0;
        Object[] _st0;
        // In decodeB the first string seeds the message array, the third is the text to decode,
        // and the fifth seeds the cryptogram array. The int is added to message[2], and the char
        // is XORed into cryptogram[0].
        decodeB("",
                TypedValue.complexToFloat(0) > 0.0F ? 1 : (TypedValue.complexToFloat(0) == 0.0F ? 0 : -1),
                "",
                (char) (32819 - View.combineMeasuredStates(0, 0)),
                "", _st0 = new Object[1]);
        saasName0 = (String) _st0[0];
        saasName = saasName0.intern();

        String terminalName0;
        Object[] _st1;
        decodeA("", 9 - (ViewConfiguration.getEdgeSlop() >> 16),
                _st1 = new Object[1]);
        terminalName0 = (String) _st1[0];
        terminalName = terminalName0.intern();

        String youName0;
        Object[] _st2;
        decodeB("",
                (SystemClock.uptimeMillis() < 0L ? -1 : (SystemClock.uptimeMillis() == 0L ? 0 : 1)) - 1,
                "",
                (char) ((SystemClock.currentThreadTimeMillis() < -1L ? -1 : (SystemClock.currentThreadTimeMillis() == -1L ? 0 : 1)) - 1),
                "", _st2 = new Object[1]);
        youName0 = (String) _st2[0];
        youName = youName0.intern();

        String accountsName0;
        Object[] _st3;
        decodeB("",
                TextUtils.indexOf("", "", 0),
                "",
                (char) (62599 - Color.blue(0)),
                "", _st3 = new Object[1]);
        accountsName0 = (String) _st3[0];
        accountsName = accountsName0.intern();

        String andName0;
        Object[] _st4;
        decodeB("",
                -301047711 - TextUtils.lastIndexOf("", '0', 0, 0),
                "",
                (char) ((TypedValue.complexToFloat(0) > 0.0F ? 1 : (TypedValue.complexToFloat(0) == 0.0F ? 0 : -1)) + 7626),
                "", _st4 = new Object[1]);
        andName0 = (String) _st4[0];
        andName = andName0.intern();

        String accessoriesName0;
        Object[] _st5;
        decodeB("",
                ((SystemClock.uptimeMillis() < 0L ? -1 : (SystemClock.uptimeMillis() == 0L ? 0 : 1)) + 2072664590),
                "",
                (char) (32576 - TextUtils.lastIndexOf("", '0', 0, 0)),
                "", _st5 = new Object[1]);
        accessoriesName0 = (String) _st5[0];
        accessoriesName = accessoriesName0.intern();

        String aName0;
        Object[] _st6;
        decodeA("",
                23 + TextUtils.indexOf("", '0', 0),
                _st6 = new Object[1]);
        aName0 = (String) _st6[0];
        aName = aName0.intern();

        String atName0;
        Object[] _st7;
        decodeA("",
                30 + Color.argb(0, 0, 0, 0),
                _st7 = new Object[1]);
        atName0 = (String) _st7[0];
        atName = atName0.intern();

        String buildingName0;
        Object[] _st8;
        decodeB("",
                -1 - android.os.Process.getGidForName(""),
                "",
                (char) (-1 - MotionEvent.axisFromString("")),
                "", _st8 = new Object[1]);
        buildingName0 = (String) _st8[0];
        buildingName = buildingName0.intern();

        String canName0;
        Object[] _st9;
        decodeA("",
                69 - AndroidCharacter.getMirror('0'),
                _st9 = new Object[1]);
        canName0 = (String) _st9[0];
        canName = canName0.intern();

        String builtName0;
        Object[] _st10;
        decodeB("",
                556272306 - Color.argb(0, 0, 0, 0),
                "",
                (char) (15979 - android.os.Process.getGidForName("")),
                "", _st10 = new Object[1]);
        builtName0 = (String) _st10[0];
        builtName = builtName0.intern();

        String burdenName0;
        Object[] _st11;
        decodeA("",
                13 + MotionEvent.axisFromString(""),
                _st11 = new Object[1]);
        burdenName0 = (String) _st11[0];

        // From here on, each decoded name becomes the key of an Entry built on the default source
        // instead of being kept as a plain field.
        burdenSpec = new Entry(EntrySource.getDefault(), burdenName0.intern());

        String businessName0;
        Object[] _st12;
        decodeB("",
                1 + TextUtils.lastIndexOf("", '0', 0),
                "",
                (char) (32818 - TextUtils.indexOf("", '0')),
                "", _st12 = new Object[1]);
        businessName0 = (String) _st12[0];

        businessSpec = new Entry(EntrySource.getDefault(), businessName0.intern());

        String connectedName0;
        Object[] _st13;
        decodeA("",
                9 - ExpandableListView.getPackedPositionGroup(0L),
                _st13 = new Object[1]);
        connectedName0 = (String) _st13[0];

        connectedSpec = new Entry(EntrySource.getDefault(), connectedName0.intern());

        String comesName0;
        Object[] _st14;
        decodeB("",
                View.MeasureSpec.getSize(0),
                "",
                (char) ExpandableListView.getPackedPositionGroup(0L),
                "", _st14 = new Object[1]);
        comesName0 = (String) _st14[0];

        comesSpec = new Entry(EntrySource.getDefault(), comesName0.intern());

        String complianceName0;
        Object[] _st15;
        decodeB("",
                -1 - TextUtils.indexOf("", '0', 0, 0),
                "",
                (char) (62598 - (ExpandableListView.getPackedPositionForChild(0, 0) < 0L ? -1 : (ExpandableListView.getPackedPositionForChild(0, 0) == 0L ? 0 : 1))),
                "", _st15 = new Object[1]);
        complianceName0 = (String) _st15[0];

        complianceSpec = new Entry(EntrySource.getDefault(), complianceName0.intern());

        String deploymentName0;
        Object[] _st16;
        decodeB("",
                TextUtils.lastIndexOf("", '0', 0) - 301047709,
                "",
                (char) (7626 - (ViewConfiguration.getMaximumDrawingCacheSize() >> 24)),
                "", _st16 = new Object[1]);
        deploymentName0 = (String) _st16[0];

        deploymentSpec = new Entry(EntrySource.getDefault(), deploymentName0.intern());

        String buildName0;
        Object[] _st17;
        decodeB("",
                (AudioTrack.getMinVolume() > 0.0F ? 1 : (AudioTrack.getMinVolume() == 0.0F ? 0 : -1)) + 2072664591,
                "",
                (char) (32577 - TextUtils.getTrimmedLength("")),
                "", _st17 = new Object[1]);
        buildName0 = (String) _st17[0];

        buildSpec = new Entry(EntrySource.getDefault(), buildName0.intern());

        String connectName0;
        Object[] _st18;
        decodeA("", 22 + View.combineMeasuredStates(0, 0),
                _st18 = new Object[1]);
        connectName0 = (String) _st18[0];

        connectSpec = new Entry(EntrySource.getDefault(), connectName0.intern());

        String _asName0;
        Object[] _st19;
        decodeA("",
                (SystemClock.uptimeMillis() < 0L ? -1 : (SystemClock.uptimeMillis() == 0L ? 0 : 1)) + 29,
                _st19 = new Object[1]);
        _asName0 = (String) _st19[0];
        asSpec = new Entry(EntrySource.getDefault(), _asName0.intern());

        String dashboardName0;
        Object[] _st20;
        decodeB("",
                ExpandableListView.getPackedPositionForGroup(0) < 0L ? -1 : (ExpandableListView.getPackedPositionForGroup(0) == 0L ? 0 : 1),
                "",
                (char) View.resolveSizeAndState(0, 0, 0),
                "", _st20 = new Object[1]);
        dashboardName0 = (String) _st20[0];
        dashboardSpec =
                new Entry(EntrySource.getDefault(), dashboardName0.intern());

        String billingName0;
        Object[] _st21;
        decodeA("",
                (SystemClock.elapsedRealtime() < 0L ? -1 : (SystemClock.elapsedRealtime() == 0L ? 0 : 1)) + 20,
                _st21 = new Object[1]);
        billingName0 = (String) _st21[0];
        billingSpec = new Entry(EntrySource.getDefault(), billingName0.intern());

        String sdksName0;
        Object[] _st22;
        decodeB("",
                556272305 + (android.os.Process.getElapsedCpuTime() < 0L ? -1 : (android.os.Process.getElapsedCpuTime() == 0L ? 0 : 1)),
                "",
                (char) (16028 - AndroidCharacter.getMirror('0')),
                "", _st22 = new Object[1]);
        sdksName0 = (String) _st22[0];
        sdksSpec = new Entry(EntrySource.getDefault(), sdksName0.intern());
    }

    /**
     * Writes both counters and never branches on them, so the result is always buildSpec.
     */
    public final Entry getBuild() {
        int i = 2 % 2;
        getCounter = (focusCounter + 123) % 128;
        int i2 = 2 % 2;
        Entry _result = buildSpec;
        int i3 = getCounter + 27;
        focusCounter = i3 % 128;
        int i4 = i3 % 2;
        return _result;
    }

    /**
     * Writes only getCounter and leaves focusCounter as it was. For example, with focusCounter at
     * 23, step is 78, which is even, so getCounter becomes 78 and connectSpec is returned. An odd
     * step takes the exception branch.
     */
    public final Entry getConnect() {
        int i = 2 % 2;
        int step = focusCounter + 55;
        getCounter = step % 128;
        if (step % 2 != 0) {
            throw null;
        }
        return connectSpec;
    }

    /**
     * Example: with focusCounter at 23, getCounter becomes 94 and step is 159. focusCounter then
     * becomes 31, and because step is odd, asSpec is returned.
     */
    public final Entry getAs() {
        int i = 2 % 2;
        getCounter = (focusCounter + 71) % 128;
        int i2 = 2 % 2;
        Entry _result = asSpec;
        int step = getCounter + 65;
        focusCounter = step % 128;
        if (step % 2 == 0) {
            throw null;
        }
        return _result;
    }

    /**
     * Like getBuild, this updates both counters without branching, so dashboardSpec is always
     * returned.
     */
    public final Entry getDashboard() {
        int i = 2 % 2;
        getCounter = (focusCounter + 83) % 128;
        int i2 = 2 % 2;
        Entry _result = dashboardSpec;
        focusCounter = (getCounter + 79) % 128;
        int i3 = 2 % 2;
        return _result;
    }

    /**
     * Unlike most getters, this one seeds from getCounter. Example: with getCounter at 0,
     * focusCounter becomes 87, step is 190, getCounter becomes 62, and the even step returns
     * billingSpec.
     */
    public final Entry getBilling() {
        int i = 2 % 2;
        focusCounter = (getCounter + 87) % 128;
        int i2 = 2 % 2;
        Entry _result = billingSpec;
        int step = focusCounter + 103;
        getCounter = step % 128;
        if (step % 2 != 0) {
            int i3 = 77 / 0;
        }
        return _result;
    }

    /**
     * Updates only getCounter. Example: with focusCounter at 1, step is 30, which is even, so
     * burdenSpec is returned.
     */
    public final Entry getBurden() {
        int i = 2 % 2;
        int step = focusCounter + 29;
        getCounter = step % 128;
        Entry _result = burdenSpec;
        if (step % 2 != 0) {
            int i3 = 8 / 0;
        }
        return _result;
    }

    /**
     * Both counters are rewritten and the result never depends on them.
     */
    public final Entry getSdks() {
        int i = 2 % 2;
        getCounter = (focusCounter + 31) % 128;
        int i2 = 2 % 2;
        Entry _result = sdksSpec;
        focusCounter = (getCounter + 5) % 128;
        int i3 = 2 % 2;
        return _result;
    }

    /**
     * getCounter is read once into current, and focusCounter is written twice from it. Only the
     * second write, current + 119, survives. Example: with current at 0, step is 119, which is
     * odd, so businessSpec is returned.
     */
    public final Entry getBusiness() {
        int i = 2 % 2;
        int current = getCounter;
        focusCounter = (current + 67) % 128;
        int i2 = 2 % 2;
        Entry _result = businessSpec;
        int step = current + 119;
        focusCounter = step % 128;
        if (step % 2 == 0) {
            ((EntryCatalog) null).parentHashCode();
            throw null;
        }
        return _result;
    }

    /**
     * Both writes to getCounter use the same focusCounter, so after the call getCounter is
     * (focusCounter + 81) % 128. focusCounter is left unchanged.
     */
    public final Entry getConnected() {
        int i = 2 % 2;
        getCounter = (focusCounter + 1) % 128;
        int i2 = 2 % 2;
        Entry _result = connectedSpec;
        getCounter = (focusCounter + 81) % 128;
        int i3 = 2 % 2;
        return _result;
    }

    /**
     * Reads getCounter and writes focusCounter. Example: with getCounter at 19, step is 128,
     * focusCounter becomes 0, and the even step takes the exception branch.
     */
    public final Entry getComes() {
        int i = 2 % 2;
        int step = getCounter + 109;
        focusCounter = step % 128;
        Entry _result = comesSpec;
        if (step % 2 == 0) {
            int i3 = 39 / 0;
        }
        return _result;
    }

    /**
     * Follows the same pattern as getConnect, with 15 in place of 55.
     */
    public final Entry getCompliance() {
        int i = 2 % 2;
        int step = focusCounter + 15;
        getCounter = step % 128;
        if (step % 2 != 0) {
            throw null;
        }
        return complianceSpec;
    }

    /**
     * Example: with getCounter at 0, focusCounter becomes 23, step is 112, getCounter becomes 112,
     * and the even step returns deploymentSpec.
     */
    public final Entry getDeployment() {
        int i = 2 % 2;
        focusCounter = (getCounter + 23) % 128;
        int i2 = 2 % 2;
        Entry _result = deploymentSpec;
        int step = focusCounter + 89;
        getCounter = step % 128;
        if (step % 2 != 0) {
            int i3 = 53 / 0;
        }
        return _result;
    }

    // Decrypts char pairs with 16 rounds of a TEA-style cipher and keeps the first offset chars.
    private static void decodeA(String input, int offset, Object[] result) {
        // A null input yields a null array here.
        char[] _input = input != null ? input.toCharArray() : null;
        // BlockCipherState.index is a static cursor shared by all callers, so decoding must hold
        // this lock for the whole loop.
        synchronized (BlockCipherState.lock) {
            char[] out = new char[_input.length];

            BlockCipherState.index = 0;
            char[] value = new char[2];
            // Chars are consumed two at a time, so the input must have even length; an odd length
            // would read one past the end.
            while (BlockCipherState.index < _input.length) {
                value[0] = _input[BlockCipherState.index];
                value[1] = _input[BlockCipherState.index + 1];

                // sum steps down by 0x9e37 in each of the 16 rounds. value[1] is updated before
                // value[0] in every round, and the compound assignments on char keep every result
                // within 16 bits.
                int sum = 0xe390;
                int counter = 0;
                while (counter < 16) {
                    value[1] -= (value[0] + sum) ^ ((value[0] << 4) + environmentsKey) ^ ((value[0] >>> 5) + evenKey);
                    value[0] -= ((value[1] + sum) ^ ((value[1] << 4) + choiceKey)) ^ ((value[1] >>> 5) + experienceKey);
                    sum -= 0x9e37;
                    counter++;
                }

                out[BlockCipherState.index] = value[0];
                out[BlockCipherState.index + 1] = value[1];
                BlockCipherState.index += 2;
            }

            // Only the first offset chars are kept, so offset must lie between 0 and the input
            // length.
            result[0] = new String(out, 0, offset);
        }
    }

    // Decrypts a string with a keystream derived from two four-char seed arrays.
    private static void decodeB(String terminal,
                                int offset,
                                String mKey,
                                char aKey,
                                String lKey,
                                Object[] result) {
        // The parameter names are crossed: lKey seeds the cryptogram array, mKey is the text being
        // decoded, and terminal seeds the message array.
        char[] _mKey = lKey != null ? lKey.toCharArray() : null;
        char[] _terminal = mKey != null ? mKey.toCharArray() : null;
        char[] _aKey = terminal != null ? terminal.toCharArray() : null;

        synchronized (StreamCipherState.lock) {
            // The cryptogram and message arrays are cloned seeds. Both must hold at least four
            // chars, because indexes up to 3 are used.
            char[] cryptogram = _mKey.clone();
            char[] message = _aKey.clone();

            // These two tweaks make the keystream depend on aKey and offset, so the same seed
            // strings can decode differently.
            cryptogram[0] = (char) (cryptogram[0] ^ aKey);
            message[2] = (char) (message[2] + offset);

            int length = _terminal.length;
            char[] pt = new char[length];
            StreamCipherState.index = 0;
            while (StreamCipherState.index < length) {
                // For index i, d is (i + 2) % 4 and l is (i + 3) % 4. Example: at i = 0, d is 2, l
                // is 3, and the next keystream word is written into cryptogram[3].
                int d = (StreamCipherState.index + 2) % 4;
                int l = (StreamCipherState.index + 3) % 4;

                // This is the low part of product plus carry, taken modulo 65535. Example: with
                // cryptogram[0] = 1 and message[2] = 2, the result is (32718 + 2) % 65535 = 32720.
                StreamCipherState.current = (char) ((cryptogram[StreamCipherState.index % 4] * 32718 + message[d]) % 65535);
                // The quotient by 65535 becomes the carry stored in message[l] for later steps;
                // cryptogram[l] is read here before the next line overwrites it.
                message[l] = (char) ((cryptogram[l] * 32718 + message[d]) / 65535);
                cryptogram[l] = StreamCipherState.current;

                // cryptogram[l] now holds the word just computed, so each output char is the input
                // char XORed with that word and the three static keys.
                pt[StreamCipherState.index] =
                        (char) (int) (cryptogram[l] ^ _terminal[StreamCipherState.index] ^ developmentKey ^
                                enableKey ^ forKey2);
                StreamCipherState.index++;
            }
            // The output has exactly as many chars as the decoded text.
            result[0] = new String(pt);
        }
    }

    /**
     * Returns Object's hashCode for this instance, skipping any override. Within this class, its
     * only caller is the exception branch in getBusiness.
     */
    private int parentHashCode() {
        return super.hashCode();
    }
}
