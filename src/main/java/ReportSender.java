/*
 * Builds a report request for a URL read from the application properties and turns the server's
 * reply into a status code and a display text. reset starts a new message list and marks the
 * status unknown (-100), addMessage collects strings, and send appends the payload from
 * buildPayload to the URL. The payload is a 3-digit command and a 4-digit length, followed, when
 * messages exist, by two checksums and the XOR-chained, base64-style text. parseStatus takes the
 * raw reply bytes, and hasStatus, isOk and statusMessage read the result. addMessage needs reset
 * first, since messages is null until then and after clearMessages.
 */
import java.util.Vector;

public final class ReportSender {
    

    private BrainGameCanvas game;
    /**
     * Null when the property is missing, which leaves enabled false.
     */
    private String reportUrl = null;
    public boolean enabled = false;
    /**
     * Last parsed status: -100 before any reply, 103 or 113 for malformed replies, otherwise the
     * number in the reply's first three characters.
     */
    public int status;
    /**
     * Lookup table for crc16, built on its first call.
     */
    private int[] CRC;
    private Vector messages;

    public ReportSender(BrainGameCanvas game) {
        this.game = game;
        reportUrl = game.readAppProperty(game.getText(419));
        enabled = reportUrl != null;
    }

    public final void send(int command) {
        // The payload holds only digits, a possible '-', hex digits and the encoder's letters,
        // digits, '-', '_' and '.', so it is appended after "?msg=" unchanged.
        String url = reportUrl + "?msg=" + buildPayload(command, messages);
        game.sendRequest(url, null, null);
    }

    public final void reset() {
        // -100 is the "no status yet" value that hasStatus tests and statusMessage maps to text
        // 466.
        status = - 100;
        clearMessages();
        messages = new Vector();
    }

    public final void addMessage(String message) {
        messages.addElement(message);
    }

    public final void clearMessages() {
        messages = null;
    }

    public final void parseStatus(byte[] response) {
        if (response == null) {
            return;
        }
        // Each byte is widened to one char, so the reply is read one byte per character.
        String str = "";
        for (int i = 0; i <response.length; i++)
        {
            str = str + (char) response[i];
        }
        // A valid reply needs a 3-character code plus a 4-character field; anything shorter
        // becomes 103.
        if(str.length() < 7)
        {
            status = 103;
            return;
        }
        if (GameDisplay.parseInt(str.substring(0, 3), 0) < -1 ||
            GameDisplay.parseInt(str.substring(0, 3), 0) > 200)
        {
            status = 103;
            return;
        }
        // The field at positions 3-6 is checked (0 to 4096, else 113) only when the code lies
        // outside 100..198 and the reply is longer than 7 characters. Example: "0030012x" gives
        // code 3 and field 12, so the status becomes 3.
        if (!(((GameDisplay.parseInt(str.substring(0, 3), 0) >= 100) &&
              (GameDisplay.parseInt(str.substring(0, 3), 0) < 199)) ||
              ((str.length() == 7))))
        {
            if ((GameDisplay.parseInt(str.substring(3, 7), 0) < 0) ||
                (GameDisplay.parseInt(str.substring(3, 7), 0) >
                 4096))
            {
                status = 113;
                return;
            }
        }
        status = GameDisplay.parseInt(str.substring(0, 3), 0);
    }

    public final boolean hasStatus() {
        boolean hasStatus = false;
        if (status != -100) {
            hasStatus = true;
        }
        return hasStatus;
    }

    public final boolean isOk() {
        boolean rs = false;
        // 3 is the only code isOk treats as success.
        if (status == 3) {
            rs = true;
        }
        return rs;
    }

    private String buildPayload(int command, Vector messages) {
        StringBuffer result = new StringBuffer();
        StringBuffer messageResult = new StringBuffer();
        // The command is padded to three characters, e.g. 7 becomes "007".
        result.append(padNumber(command, 3));
        // With no messages the payload is just the command followed by "0000".
        if (messages == null || messages.size() == 0) {

        } else {
            // Messages are joined with '|', e.g. "a" and "b" become "a|b".
            StringBuffer messageBuilder = new StringBuffer();
            int messageCount = messages.size();
            for (int currentPosition = 0; currentPosition < messageCount;
                 currentPosition++) {
                messageBuilder.append(messages.elementAt(currentPosition));
                if (currentPosition < messageCount - 1) {
                    messageBuilder.append('|');
                }
            }
            String messageString = messageBuilder.toString();
            byte[] messagesBytes = messageString.getBytes();
            // The first checksum covers the joined plain text, kept to its low 16 bits.
            int CRCOfMessage = crc16(messagesBytes, 0, messagesBytes.length) &
                               0xFFFF;


            byte[] xoredBytes = xorBytes(messageBuilder, 666);


            messageBuilder = base64(xoredBytes);
            String finalString = messageBuilder.toString();

            messagesBytes = finalString.getBytes();
            // The second checksum covers the encoded text.
            int CRCOfGame = crc16(messagesBytes, 0, messagesBytes.length) &
                            0xFFFF;
            // Body layout: 4 hex digits per checksum, then the encoded text; an 8-character text
            // makes a 16-character body and a length field of "0016".
            messageResult.append(hex4(CRCOfMessage));
            messageResult.append(hex4(CRCOfGame));
            messageResult.append(messageBuilder);
        }
        int messageLength = messageResult.length();
        result.append(padNumber(messageLength, 4));
        result.append(messageResult);
        return result.toString();
    }

    /**
     * Table-driven reflected CRC with polynomial 0xEDB88320 (the common CRC-32 scheme): it starts
     * from all ones and inverts at the end; masking with 255 discards the sign extension of each
     * byte.
     */
    private int crc16(byte[] bytes, int src, int len) {
        if (CRC == null) {
            buildCrcTable();
        }

        int crc = -1;
        for (int i = src; i < src + len; i++) {
            crc = CRC[ (crc ^ bytes[i]) & 255] ^ (crc >>> 8);
        }
        crc = ~crc;
        return crc;
    }

    private static StringBuffer hex4(int i) {
        StringBuffer sb = new StringBuffer();
        String hexStr = Integer.toHexString(i);
        int msgLength = 4;
        // Zero-pads to four hex digits, e.g. 0x1a becomes "001a"; longer strings are not trimmed,
        // so callers mask to 16 bits first.
        for (int j = 0, count = msgLength - hexStr.length(); j < count; j++) {
            sb.append('0');
        }
        sb.append(hexStr);
        return sb;
    }

    private static String padNumber(int number, int len) {
        StringBuffer rs = new StringBuffer(len);
        // Starts from len zeros and right-aligns the digits; a negative number puts '-' first, so
        // (-5, 3) gives "-05". Too many digits leave only the zeros: (12345, 4) gives "0000".
        for (int i = 0; i < len; i++) {
            rs.append('0');
        }
        String numberString = null;
        if (number < 0) {
            numberString = Integer.toString(-number);
        } else {
            numberString = Integer.toString(number);
        }

        if(numberString.length() > len)
        {
        }
        else {
            for (int i = 0, j = numberString.length(); i < j; i++) {
                rs.setCharAt(len - j + i, numberString.charAt(i));
            }
            if (number < 0) {
                rs.setCharAt(0, '-');
            }
        }
        return rs.toString();
    }

    /**
     * XORs each char with the previous plain char (the first with init) and keeps the low 8 bits:
     * "AB" with 666 gives 0x41 ^ 0x29A = byte 0xDB, then 'B' ^ 'A' = 0x03.
     */
    private static byte[] xorBytes(StringBuffer input, int init) {
        int px = init;
        int s = input.length();
        byte[] rs = new byte[s];
        for (int i = 0; i < s; i++) {
            rs[i] = (byte) (input.charAt(i) ^ px);
            px = input.charAt(i);
        }
        return rs;
    }

    /**
     * Each group of up to 3 bytes becomes 4 characters from a 64-character alphabet that uses '-'
     * and '_', with '.' for missing positions. Masks remove sign extension, so one byte 0xFF gives
     * indices 63 and 48, which encode as "_w..".
     */
    private static StringBuffer base64(byte[] data) {
        StringBuffer rs = new StringBuffer(4);
        for (int i = 0; i < data.length; i++) {
            char firstSymbol = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_".charAt( ( (
                    data[i] >> 2) & 63));

            rs.append(firstSymbol);
            int secondNumeral = ( (data[i] << 4) & 63);
            // i moves forward inside the body; the loop's own i++ then steps past the group's
            // third byte.
            i++;
            if (i < data.length) {
                secondNumeral |= ( (data[i] >> 4) & 15);
            }
            rs.append("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_". charAt(secondNumeral));

            if (i < data.length) {
                int thirdNumeral = ( (data[i] << 2) & 63);
                i++;
                if (i < data.length) {
                    thirdNumeral |= ( (data[i] >> 6) & 3);
                }
                rs.append("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_". charAt(thirdNumeral));
            } else {
                i++;
                rs.append(".");
            }
            if (i < data.length) {
                char c = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_".charAt( (data[i] & 63));
                rs.append(c);
            } else {
                rs.append(".");
            }
        }
        return rs;
    }

    /**
     * Fills one entry per byte value using eight shift-and-XOR steps.
     */
    private void buildCrcTable() {
        int b;
        CRC = new int[256];
        for (int i = 0; i < 256; i++) {
            b = i;
            for (int j = 0; j < 8; j++) {
                int k = (b & 1);
                if (k == 1) {
                    b = 0xEDB88320 ^ (b >>> 1);
                } else {
                    b = b >>> 1;
                }

            }
            CRC[i] = b;
        }
    }

    /**
     * Codes without a case, including 113 from parseStatus, fall to text 467.
     */
    public final String statusMessage() {
        String msg = "";
        switch (status) {
            case -100: {
                msg = game.getText(466);
                break;
            }
            case 103:
            case 105: {
                msg = game.getText(460);
                break;
            }
            case 109: {
                msg = game.getText(462);
                break;
            }
            case 108: {
                msg = game.getText(461);
                break;
            }
            case 3: {
                msg = game.getText(465);
                break;
            }
            case 110: {
                msg = game.getText(463);
                break;
            }
            case 115: {
                msg = game.getText(464);
                break;
            }
            case 102: {
                msg = game.getText(459);
                break;
            }

            default:
                msg = game.getText(467);
                break;
        }
        return msg;
    }
}
