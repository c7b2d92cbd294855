package email.epistle.bcrypt

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.math.BigInteger
import org.mindrot.jbcrypt.BCrypt

/**
 * EpistleBcryptModule — Expo native module.
 *
 * bcrypt uses jBCrypt; BigInteger modPow uses java.math.BigInteger.
 */
class EpistleBcryptModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("EpistleBcrypt")

    AsyncFunction("hash") { password: String, salt: String ->
      // salt is passed straight to jBCrypt, so it must be a full bcrypt
      // salt string in the form jBCrypt accepts.
      BCrypt.hashpw(password, salt)
    }

    // All three arguments are hex strings; a non-hex digit throws NumberFormatException. m must be
    // positive, or modPow throws ArithmeticException.
    Function("modPow") { a: String, b: String, m: String ->
      val ba = BigInteger(a, 16)
      val bb = BigInteger(b, 16)
      val bm = BigInteger(m, 16)
      // The result is lowercase hex with no leading zeros, so callers needing a fixed width must
      // pad it. For example, a="3", b="4", m="a" gives 81 mod 10 = 1, which returns "1".
      ba.modPow(bb, bm).toString(16)
    }

    // AES-CFB primitive — see EpistleCrypto.aesCfb.
    AsyncFunction("aesCfb") { decrypt: Boolean, key: ByteArray, iv: ByteArray, data: ByteArray ->
      EpistleCrypto.aesCfb(!decrypt, key, iv, data)
    }

    // MIME base64 of raw packet bytes — see EpistleCrypto.mimeBase64.
    AsyncFunction("mimeBase64") { packetBytes: ByteArray ->
      EpistleCrypto.mimeBase64(packetBytes)
    }

    // See EpistleCrypto.armorMessage.
    AsyncFunction("armorMessage") { packetBytes: ByteArray ->
      EpistleCrypto.armorMessage(packetBytes)
    }

    // See EpistleCrypto.dearmor.
    AsyncFunction("dearmor") { armoredMessage: String ->
      EpistleCrypto.dearmor(armoredMessage)
    }

    // Base64 decode of a string into raw bytes.
    Function("base64Decode") { str: String -> EpistleCrypto.base64Decode(str) }

    // byte[] <-> String bridge as a latin-1 (ISO-8859-1) string: every byte
    // 0..255 maps to the char with that code point, so encoding/decoding
    // this way is lossless.
    Function("latin1") { bytes: ByteArray -> EpistleCrypto.latin1(bytes) }
    Function("fromLatin1") { chars: String -> EpistleCrypto.fromLatin1(chars) }
  }
}
