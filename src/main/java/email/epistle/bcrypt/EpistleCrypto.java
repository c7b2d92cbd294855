/*
 * Stateless static helpers for OpenPGP mail: raw AES in CFB mode, a lenient base64 decoder,
 * Latin-1 byte/string conversion, CRC-24, ascii armor writing and parsing, and MIME base64
 * encoding. armorMessage and dearmor are inverses that share crc24, and dearmor decodes through
 * base64Decode. The only shared state is two constant tables: ALPH, used by mimeBase64, and DEC,
 * built from ALPH for decoding.
 */
package email.epistle.bcrypt;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Small crypto helpers for OpenPGP: AES-CFB, base64, CRC-24 and ascii armor.
 */
public final class EpistleCrypto {

  private EpistleCrypto() {}

  /** AES-CFB with a full-block IV and no padding. */
  public static byte[] aesCfb(boolean encrypt, byte[] key, byte[] iv, byte[] data)
      throws Exception {
    // The key length selects AES-128, -192 or -256; any other length is rejected before the
    // provider is asked.
    if (key.length != 16 && key.length != 24 && key.length != 32) {
      throw new IllegalArgumentException("AES key must be 16, 24 or 32 bytes");
    }
    if (iv.length != 16) throw new IllegalArgumentException("IV must be 16 bytes");
    // With NoPadding the output is as long as the input, since CFB handles a partial final block.
    Cipher c = Cipher.getInstance("AES/CFB/NoPadding");
    c.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"),
        new IvParameterSpec(iv));
    return c.doFinal(data);
  }

  private static final byte[] ALPH =
      "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".getBytes();
  /**
   * Maps each ASCII code to its 6-bit value; -1 marks characters the decoder skips, such as line
   * breaks.
   */
  private static final int[] DEC = new int[128];
  static {
    Arrays.fill(DEC, -1);
    for (int i = 0; i < 64; i++) DEC[ALPH[i]] = i;
  }

  /** Base64 decoder (standard A-Za-z0-9+/, optional padding, skips other characters). */
  public static byte[] base64Decode(String s) {
    // Every 4 characters yield at most 3 bytes, so this is an upper bound with slack; the array is
    // trimmed to n at the end.
    byte[] out = new byte[(s.length() * 3) / 4 + 3];
    int n = 0, buf = 0, bits = 0;
    for (int k = 0; k < s.length(); k++) {
      char ch = s.charAt(k);
      if (ch == '=') break;
      int v = ch < 128 ? DEC[ch] : -1;
      if (v < 0) continue;
      // Six bits are added per character; once 8 or more are held, the top byte is emitted and buf
      // is masked to the leftover bits. Example "TWE=": T and W give 12 bits and emit 0x4D, E
      // brings the total to 10 bits and emits 0x61, and '=' stops the loop.
      buf = (buf << 6) | v;
      bits += 6;
      if (bits >= 8) {
        bits -= 8;
        out[n++] = (byte) (buf >>> bits);
        buf &= (1 << bits) - 1;
      }
    }
    return Arrays.copyOf(out, n);
  }

  // Byte-preserving conversion between byte arrays and Strings.
  public static String latin1(byte[] b) {
    return new String(b, StandardCharsets.ISO_8859_1);
  }

  public static byte[] fromLatin1(String s) {
    return s.getBytes(StandardCharsets.ISO_8859_1);
  }

  // OpenPGP armor CRC-24 checksum.
  static int crc24(byte[] data) {
    // These are the CRC-24 initial value and generator polynomial from the OpenPGP standard;
    // testing bit 24 after each shift detects overflow out of the 24-bit register.
    int crc = 0xB704CE;
    for (byte b : data) {
      crc ^= (b & 0xFF) << 16;
      for (int i = 0; i < 8; i++) {
        crc <<= 1;
        if ((crc & 0x1000000) != 0) crc ^= 0x1864CFB;
      }
    }
    return crc & 0xFFFFFF;
  }

  /** Ascii-armor a serialized OpenPGP packet sequence as one MESSAGE block. */
  public static String armorMessage(byte[] raw) {
    StringBuilder sb = new StringBuilder(raw.length * 4 / 3 + raw.length / 45 + 128);
    sb.append("-----BEGIN PGP MESSAGE-----\n\n");
    String b64 = Base64.getEncoder().encodeToString(raw);
    for (int i = 0; i < b64.length(); i += 60) {
      sb.append(b64, i, Math.min(b64.length(), i + 60)).append('\n');
    }
    int crc = crc24(raw);
    // The CRC is split big-endian into 3 bytes, which always encode to 4 base64 characters, so the
    // checksum line is 5 characters, as dearmor expects.
    byte[] c = new byte[] {(byte) (crc >>> 16), (byte) (crc >>> 8), (byte) crc};
    sb.append('=').append(Base64.getEncoder().encodeToString(c)).append('\n');
    sb.append("-----END PGP MESSAGE-----\n");
    return sb.toString();
  }

  /** Ascii-armor parser (inverse of armorMessage); throws on missing armor
   *  or a failed crc24. */
  public static byte[] dearmor(String armor) {
    int begin = armor.indexOf("-----BEGIN PGP ");
    if (begin < 0) throw new IllegalArgumentException("no armor");
    int bodyStart = armor.indexOf('\n', begin);
    // An END marker that comes before the end of the BEGIN line means the armor is malformed.
    int end = armor.indexOf("-----END PGP ", begin);
    if (bodyStart < 0 || end < 0 || end < bodyStart) {
      throw new IllegalArgumentException("armor not closed");
    }
    String[] lines = armor.substring(bodyStart + 1, end).split("\r?\n");
    int i = 0;
    while (i < lines.length && lines[i].indexOf(':') > 0) i++; // armor headers
    if (i < lines.length && lines[i].trim().isEmpty()) i++;
    StringBuilder b64 = new StringBuilder(armor.length());
    Integer want = null;
    for (; i < lines.length; i++) {
      String l = lines[i].trim();
      // A 5-character line starting with '=' is taken as the checksum. Without one, want stays
      // null and no check is made.
      if (l.length() == 5 && l.charAt(0) == '=') {
        byte[] crc = base64Decode(l.substring(1));
        if (crc.length == 3)
          want = ((crc[0] & 0xFF) << 16) | ((crc[1] & 0xFF) << 8) | (crc[2] & 0xFF);
      } else {
        b64.append(l);
      }
    }
    byte[] raw = base64Decode(b64.toString());
    if (want != null && crc24(raw) != want) {
      throw new IllegalArgumentException("Ascii armor integrity check failed");
    }
    return raw;
  }

  /** MIME base64 (76-char CRLF lines) for Content-Transfer-Encoding: base64. */
  public static byte[] mimeBase64(byte[] in) {
    int len = in.length;
    // For 100 input bytes this gives 136 characters on 2 lines, each ending in CRLF, so 140 bytes
    // in total.
    int out = ((len + 2) / 3) * 4;
    byte[] r = new byte[out + ((out + 75) / 76) * 2];
    int o = 0, col = 0;
    for (int i = 0; i < len; i += 3) {
      int b1 = in[i] & 255, b2 = i + 1 < len ? (in[i + 1] & 255) : 0,
          b3 = i + 2 < len ? (in[i + 2] & 255) : 0;
      r[o++] = ALPH[b1 >>> 2];
      r[o++] = ALPH[((b1 & 3) << 4) | (b2 >>> 4)];
      // Groups short of 3 input bytes are padded with '='.
      r[o++] = i + 1 < len ? ALPH[((b2 & 15) << 2) | (b3 >>> 6)] : (byte) '=';
      r[o++] = i + 2 < len ? ALPH[b3 & 63] : (byte) '=';
      col += 4;
      if (col == 76) {
        r[o++] = 13;
        r[o++] = 10;
        col = 0;
      }
    }
    if (col > 0) {
      r[o++] = 13;
      r[o++] = 10;
    }
    return r;
  }
}
