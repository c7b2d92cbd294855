/*
 * Checks EpistleBcryptModule's functions the way JS reaches them, through the stub runtime's call.
 * Arguments are passed as JS values, with byte arrays as lists of ints that the runtime turns into
 * ByteArray. A rejected promise comes back as a thrown exception. Some edge cases call
 * EpistleCrypto directly. The tests cover bcrypt hashing, hex modPow, AES in CFB mode, MIME Base64
 * and ASCII armor, each with the inputs that must fail.
 */
package email.epistle.bcrypt

import email.epistle.Example
import expo.modules.kotlin.AppContext
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.mindrot.jbcrypt.BCrypt

class EpistleBcryptTest {

  /**
   * No app context or activity, and events are dropped, since these functions need neither.
   */
  private val module = EpistleBcryptModule().create(AppContext(null, null)) { _, _ -> }

  /**
   * getOrThrow turns a rejection into an exception for fails.
   */
  private fun call(function: String, vararg args: Any?) = Example.call(module, function, args.toList()).getOrThrow()

  private fun fails(block: () -> Unit) = assertTrue(runCatching(block).isFailure)

  /**
   * Two hex digits per byte as unsigned ints, so "2b7e" gives [43, 126].
   */
  private fun hex(s: String) = s.chunked(2).map { it.toInt(16) }

  /**
   * toByte wraps values above 127, so 255 becomes -1.
   */
  private fun bytes(list: List<Int>) = ByteArray(list.size) { list[it].toByte() }

  @Test
  fun hashIsBcryptAndRejectsAMalformedSalt() {
    // Cost 4 keeps the test fast, and checkpw proves the result is a real bcrypt hash of the
    // password.
    assertTrue(BCrypt.checkpw("secret", call("hash", "secret", BCrypt.gensalt(4)) as String))
    fails { call("hash", "secret", "not a salt") }
  }

  @Test
  fun modPowGivesLowercaseHexAndFailsOnBadInput() {
    // 3 to the 4th is 81, and 81 mod 0xa (10) is 1.
    assertEquals("1", call("modPow", "3", "4", "a"))
    // Uppercase input is accepted, and 0xFF mod 0x100 comes back as lowercase "ff".
    assertEquals("ff", call("modPow", "FF", "1", "100"))
    fails { call("modPow", "3", "g", "a") }
    // A zero modulus and, below, a negative one must fail.
    fails { call("modPow", "3", "4", "0") }
    fails { call("modPow", "3", "4", "-a") }
  }

  @Test
  fun aesCfbMatchesTheNistVectorAndRefusesBadLengths() {
    val key = hex("2b7e151628aed2a6abf7158809cf4f3c")
    val iv = hex("000102030405060708090a0b0c0d0e0f")
    val plain = hex("6bc1bee22e409f96e93d7e117393172aae2d8a571e03ac9c9eb76fac45af8e51")
    // false encrypts and true decrypts, as the round trip shows.
    val cipher = call("aesCfb", false, key, iv, plain) as ByteArray
    assertArrayEquals(bytes(hex("3b3fd92eb72dad20333449f8e83cfb4ac8a64537a0b3a93fcde3cdad9f1ce58b")), cipher)
    // The cipher bytes go back as signed ints, which the runtime's toByte turns back unchanged.
    assertArrayEquals(bytes(plain), call("aesCfb", true, key, iv, cipher.map { it.toInt() }) as ByteArray)
    // No padding: a partial block stays its length.
    assertEquals(5, (call("aesCfb", false, key, iv, plain.take(5)) as ByteArray).size)
    // A 15-byte key and then a 15-byte IV are rejected.
    fails { call("aesCfb", false, key.take(15), iv, plain) }
    fails { call("aesCfb", false, key, iv.take(15), plain) }
  }

  @Test
  fun mimeBase64BreaksLinesAt76WithCrlf() {
    // Four bytes give eight characters, and even the last line ends in CRLF.
    assertEquals("AQID/w==\r\n", String(call("mimeBase64", listOf(1, 2, 3, 255)) as ByteArray))
    // 57 bytes fill one line exactly; one more starts a second.
    assertEquals("A".repeat(76) + "\r\n", String(EpistleCrypto.mimeBase64(ByteArray(57))))
    val two = String(EpistleCrypto.mimeBase64(ByteArray(58)))
    // 58 bytes give 76 characters, then "AA==", and the final CRLF leaves an empty piece.
    assertEquals(listOf(76, 4, 0), two.split("\r\n").map { it.length })
    assertEquals(0, EpistleCrypto.mimeBase64(ByteArray(0)).size)
  }

  @Test
  fun armorMessageAndDearmorRoundTrip() {
    val raw = List(100) { it }
    val armor = call("armorMessage", raw) as String
    assertTrue(armor.startsWith("-----BEGIN PGP MESSAGE-----\n\n"))
    // Armor lines stay at 60 characters or fewer.
    assertTrue(armor.lines().all { it.length <= 60 })
    assertArrayEquals(bytes(raw), call("dearmor", armor) as ByteArray)
    // The CRC-24 of no bytes is its initial value, B704CE.
    assertTrue(EpistleCrypto.armorMessage(ByteArray(0)).contains("\n=twTO\n"))
  }

  @Test
  fun dearmorChecksTheChecksumOnlyWhenThereIsOne() {
    // A bare Base64 body without armor lines must be rejected.
    fails { call("dearmor", "AQID") }
    val armor = EpistleCrypto.armorMessage(byteArrayOf(1, 2, 3))
    // "AQIE" decodes to 1, 2, 4, which no longer matches the "=" checksum line.
    fails { call("dearmor", armor.replace("AQID", "AQIE")) }
    // Dropping the line that starts with "=" removes the checksum, so the altered body is
    // accepted.
    val unchecked = armor.lines().filterNot { it.startsWith("=") }.joinToString("\n")
    assertArrayEquals(byteArrayOf(1, 2, 4), EpistleCrypto.dearmor(unchecked.replace("AQID", "AQIE")))
  }

  @Test
  fun base64DecodeSkipsOtherCharactersAndStopsAtPadding() {
    assertArrayEquals(byteArrayOf(1, 2, 3), call("base64Decode", "AQID") as ByteArray)
    // CR, LF, space and "*" are skipped, and the "QUFB" after "=" is ignored.
    assertArrayEquals(byteArrayOf(1, 2, 3), EpistleCrypto.base64Decode("AQ\r\n I*D=QUFB"))
  }

  @Test
  fun latin1IsLossless() {
    val all = List(256) { it }
    val text = call("latin1", all) as String
    // Each of the 256 byte values becomes exactly one character and maps back to itself.
    assertEquals(256, text.length)
    assertArrayEquals(bytes(all), call("fromLatin1", text) as ByteArray)
  }
}
