// Stand-in mail service, avatar pictures: not Gravatar; draws a 5x5 mirrored pattern coloured from
// the MD5 of a key and writes it as a PNG (no AWT needed).
package stubs.mailserver;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

final class Png {

    static String md5Hex(String s) {
        StringBuilder b = new StringBuilder();
        for (byte x : md5(s)) b.append(String.format("%02x", x & 0xff));
        return b.toString();
    }

    static byte[] md5(String s) {
        try {
            return MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] identicon(String key, int size) {
        size = Math.max(5, Math.min(size, 512));
        byte[] h = md5(key);
        int r = h[0] & 0xff, g = h[1] & 0xff, bl = h[2] & 0xff;
        boolean[][] cells = new boolean[5][5];
        for (int y = 0; y < 5; y++) {
            for (int x = 0; x < 3; x++) {
                boolean on = ((h[3 + y] >> x) & 1) == 1;
                cells[y][x] = on;
                cells[y][4 - x] = on;
            }
        }
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        for (int py = 0; py < size; py++) {
            raw.write(0); // filter: none
            for (int px = 0; px < size; px++) {
                boolean on = cells[py * 5 / size][px * 5 / size];
                raw.write(on ? r : 240);
                raw.write(on ? g : 240);
                raw.write(on ? bl : 240);
            }
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
            ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(ihdr);
            d.writeInt(size);
            d.writeInt(size);
            d.write(new byte[]{8, 2, 0, 0, 0}); // 8-bit RGB
            chunk(out, "IHDR", ihdr.toByteArray());
            ByteArrayOutputStream z = new ByteArrayOutputStream();
            try (DeflaterOutputStream dz = new DeflaterOutputStream(z)) {
                raw.writeTo(dz);
            }
            chunk(out, "IDAT", z.toByteArray());
            chunk(out, "IEND", new byte[0]);
            return out.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void chunk(ByteArrayOutputStream out, String type, byte[] data) throws IOException {
        DataOutputStream d = new DataOutputStream(out);
        d.writeInt(data.length);
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        d.write(t);
        d.write(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        d.writeInt((int) crc.getValue());
    }
}
