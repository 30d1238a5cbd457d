/*
 * Builds, once at class load, the lookup tables that JSON reading and writing code use to classify
 * characters and bytes. These cover hex digits and their values, characters that need escapes,
 * characters allowed in unquoted names, and several per-byte code tables. appendEscaped writes a
 * string through ESCAPE_CHARS. getEscapeCharsFor returns that table, or a cached copy that also
 * escapes another quote code. The hex getters return clones, while the int-table getters return
 * the shared arrays, so callers must not modify those arrays.
 */
package util.json;

import java.util.Arrays;

public abstract class JsonEscapes {
    protected static final byte[] HEX_BYTES;
    protected static final char[] HEX_CHARS;
    /**
     * Indexed by character code: -1 for anything that is not a hex digit, otherwise 0-15 in either
     * letter case, so 70 and 102 both map to 15.
     */
    protected static final int[] HEX_VALUES = new int[256];
    protected static final int[] UNQUOTED_NAME_CHARS = new int[256];
    protected static final int[] UNQUOTED_NAME_ASCII = new int[256];
    protected static final int[] ESCAPE_CHARS = new int[128];
    protected static final int[] COMMENT_WHITESPACE = new int[256];
    protected static final int[] SEPARATOR_CHARS = new int[256];
    protected static final int[] ESCAPE_ASCII = new int[256];
    protected static final int[] ESCAPE_UTF8 = new int[256];

    static {
        char[] cArr = "0123456789ABCDEF".toCharArray();
        HEX_CHARS = cArr;
        byte[] bArr = new byte[cArr.length];
        HEX_BYTES = bArr;
        int length = cArr.length;
        for (int i = 0; i < length; i++) {
            HEX_BYTES[i] = (byte) HEX_CHARS[i];
        }
        for (int i = 0; i < 32; i++) {
            ESCAPE_ASCII[i] = -1;
        }
        int[] iArr = ESCAPE_ASCII;
        iArr[34] = 1;
        iArr[92] = 1;
        int[] iArr2 = ESCAPE_UTF8;
        // The full 256-entry copy must come before the loop, which then overwrites only the upper
        // half; for example, 200 & 224 = 192 gives 2, while every byte from 128 to 191 gives -1.
        System.arraycopy(iArr, 0, iArr2, 0, iArr2.length);
        // Lead bytes of multi-byte UTF-8 sequences map to the sequence length.
        for (int i2 = 128; i2 < 256; i2++) {
            ESCAPE_UTF8[i2] = (i2 & 224) == 192 ? 2 : (i2 & 240) == 224 ? 3 : (i2 & 248) == 240 ? 4 : -1;
        }
        Arrays.fill(UNQUOTED_NAME_CHARS, -1);
        // Starting at 33 keeps codes 0-32 at -1, including control codes that isJavaIdentifierPart
        // counts as identifier parts.
        for (int i3 = 33; i3 < 256; i3++) {
            if (Character.isJavaIdentifierPart((char) i3)) {
                UNQUOTED_NAME_CHARS[i3] = 0;
            }
        }
        int[] iArr3 = UNQUOTED_NAME_CHARS;
        // Five codes beyond Java identifier characters are also accepted in unquoted names.
        iArr3[64] = 0;
        iArr3[35] = 0;
        iArr3[42] = 0;
        iArr3[45] = 0;
        iArr3[43] = 0;
        System.arraycopy(iArr3, 0, UNQUOTED_NAME_ASCII, 0, iArr3.length);
        Arrays.fill(UNQUOTED_NAME_ASCII, 128, 128, 0);
        int[] iArr4 = COMMENT_WHITESPACE;
        int[] iArr5 = ESCAPE_UTF8;
        // Above 127, both this table and SEPARATOR_CHARS reuse the UTF-8 lead-byte lengths; below
        // 32 they are -1 except for the codes set right after.
        System.arraycopy(iArr5, 128, iArr4, 128, iArr5.length - 128);
        Arrays.fill(COMMENT_WHITESPACE, 0, 32, -1);
        int[] iArr6 = COMMENT_WHITESPACE;
        iArr6[9] = 0;
        // Entries 10, 13 and 42 hold their own code, so a caller can switch on the table value
        // directly; 9 is set to 0, like codes that have no entry.
        iArr6[10] = 10;
        iArr6[13] = 13;
        iArr6[42] = 42;
        int[] iArr7 = SEPARATOR_CHARS;
        System.arraycopy(iArr5, 128, iArr7, 128, iArr5.length - 128);
        Arrays.fill(SEPARATOR_CHARS, 0, 32, -1);
        int[] iArr8 = SEPARATOR_CHARS;
        // Codes 32 and 9 share the value 1, while 10, 13, 47 and 35 map to themselves and stay
        // distinguishable.
        iArr8[32] = 1;
        iArr8[9] = 1;
        iArr8[10] = 10;
        iArr8[13] = 13;
        iArr8[47] = 47;
        iArr8[35] = 35;
        for (int i4 = 0; i4 < 32; i4++) {
            ESCAPE_CHARS[i4] = -1;
        }
        int[] iArr9 = ESCAPE_CHARS;
        iArr9[34] = 34;
        iArr9[92] = 92;
        // A positive entry is the character written after the backslash; for example, code 9
        // becomes a backslash followed by code 116.
        iArr9[8] = 98;
        iArr9[9] = 116;
        iArr9[12] = 102;
        iArr9[10] = 110;
        iArr9[13] = 114;
        Arrays.fill(HEX_VALUES, -1);
        for (int i5 = 0; i5 < 10; i5++) {
            HEX_VALUES[i5 + 48] = i5;
        }
        for (int i6 = 0; i6 < 6; i6++) {
            int[] iArr10 = HEX_VALUES;
            int i7 = i6 + 10;
            iArr10[i6 + 97] = i7;
            iArr10[i6 + 65] = i7;
        }
    }

    public static void appendEscaped(StringBuilder sb, String str) {
        int[] iArr = ESCAPE_CHARS;
        int length = iArr.length;
        int length2 = str.length();
        for (int i = 0; i < length2; i++) {
            char cCharAt = str.charAt(i);
            if (cCharAt >= length || iArr[cCharAt] == 0) {
                sb.append(cCharAt);
            } else {
                sb.append('\\');
                int i2 = iArr[cCharAt];
                if (i2 < 0) {
                    sb.append('u');
                    sb.append('0');
                    sb.append('0');
                    char[] cArr = HEX_CHARS;
                    sb.append(cArr[cCharAt >> 4]);
                    sb.append(cArr[cCharAt & 15]);
                } else {
                    sb.append((char) i2);
                }
            }
        }
    }

    /**
     * Masking to the low 8 bits keeps any int inside the table, so 321 reads entry 65 and returns
     * 10 instead of throwing.
     */
    public static int hexValue(int i) {
        return HEX_VALUES[i & 255];
    }

    public static byte[] getHexBytes() {
        return (byte[]) HEX_BYTES.clone();
    }

    public static char[] getHexChars() {
        return (char[]) HEX_CHARS.clone();
    }

    public static int[] getEscapeChars() {
        return ESCAPE_CHARS;
    }

    /**
     * Code 34 is already escaped in the base table, so only other quote codes go through the
     * cache; those must be below 128, the number of cache slots.
     */
    public static int[] getEscapeCharsFor(int i) {
        return i == 34 ? ESCAPE_CHARS : EscapeCache.INSTANCE.getEscapeTable(i);
    }

    public static int[] getAsciiEscapes() {
        return ESCAPE_ASCII;
    }

    public static int[] getUnquotedNameChars() {
        return UNQUOTED_NAME_CHARS;
    }

    // Lazily built escape tables that additionally escape a given quote character.
    private static class EscapeCache {
        public static final EscapeCache INSTANCE = new EscapeCache();
        /**
         * Holds one slot per quote code; a slot is filled on its first request and then returned
         * on every later call.
         */
        private int[][] tables = new int[128][];

        public int[] getEscapeTable(int i) {
            int[] iArr = this.tables[i];
            if (iArr == null) {
                int[] iArrCopyOf = Arrays.copyOf(JsonEscapes.ESCAPE_CHARS, 128);
                if (iArrCopyOf[i] == 0) {
                    iArrCopyOf[i] = -1;
                }
                this.tables[i] = iArrCopyOf;
                iArr = iArrCopyOf;
            }
            return iArr;
        }
    }
}
