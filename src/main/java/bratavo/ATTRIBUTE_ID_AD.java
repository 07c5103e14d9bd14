/*
 * Defines the attribute identifiers and their fixed integer codes, 0 to 12 in declaration order.
 * The codes are converted both ways by explicit switch statements rather than ordinal(), so each
 * code stays tied to its constant by hand.
 */
package bratavo;

public enum ATTRIBUTE_ID_AD {
  SSL_ROOT_CERTIFICATE_FILE,
  SSL_CERTIFICATE_FILE_1,
  SSL_CERTIFICATE_FILE_2,
  SSL_CERTIFICATE_FILE_3,
  SSL_CERTIFICATE_FILE_4,
  SSL_LOCAL_CERTIFICATE_FILE,
  SSL_LOCAL_CERTIFICATE_PASSPHRASE,
  SSL_PRIVATE_KEY_FILE,
  SSL_SECURE_PROTOCOL,
  BATTERY_TIMER_INTERVAL_MINUTES,
  PROCESS_MESSAGE_TIMEOUT_SEC,
  DISCOVER_SERVICE_UDP_PORT,
  /**
   * ATTRIBUTE_LAST is a constant like the others, with code 12, one past
   * DISCOVER_SERVICE_UDP_PORT.
   */
  ATTRIBUTE_LAST;

  /**
   * Returns null for any code outside 0 to 12, for example 13 or -1, so callers must check for
   * null before using the result.
   */
  static ATTRIBUTE_ID_AD fromInteger(int x) {
    switch(x) {
      case 0:
        return SSL_ROOT_CERTIFICATE_FILE;
      case 1:
        return SSL_CERTIFICATE_FILE_1;
      case 2:
        return SSL_CERTIFICATE_FILE_2;
      case 3:
        return SSL_CERTIFICATE_FILE_3;
      case 4:
        return SSL_CERTIFICATE_FILE_4;
      case 5:
        return SSL_LOCAL_CERTIFICATE_FILE;
      case 6:
        return SSL_LOCAL_CERTIFICATE_PASSPHRASE;
      case 7:
        return SSL_PRIVATE_KEY_FILE;
      case 8:
        return SSL_SECURE_PROTOCOL;
      case 9:
        return BATTERY_TIMER_INTERVAL_MINUTES;
      case 10:
        return PROCESS_MESSAGE_TIMEOUT_SEC;
      case 11:
        return DISCOVER_SERVICE_UDP_PORT;
      case 12:
        return ATTRIBUTE_LAST;
    }
    return null;
  }

  /**
   * Each constant has a case, so the trailing -1 is reached only if a constant is added without
   * one; a null argument throws NullPointerException at the switch.
   */
  static int toInteger(ATTRIBUTE_ID_AD x) {
    switch(x) {
      case SSL_ROOT_CERTIFICATE_FILE:
        return 0;
      case SSL_CERTIFICATE_FILE_1:
        return 1;
      case SSL_CERTIFICATE_FILE_2:
        return 2;
      case SSL_CERTIFICATE_FILE_3:
        return 3;
      case SSL_CERTIFICATE_FILE_4:
        return 4;
      case SSL_LOCAL_CERTIFICATE_FILE:
        return 5;
      case SSL_LOCAL_CERTIFICATE_PASSPHRASE:
        return 6;
      case SSL_PRIVATE_KEY_FILE:
        return 7;
      case SSL_SECURE_PROTOCOL:
        return 8;
      case BATTERY_TIMER_INTERVAL_MINUTES:
        return 9;
      case PROCESS_MESSAGE_TIMEOUT_SEC:
        return 10;
      case DISCOVER_SERVICE_UDP_PORT:
        return 11;
      case ATTRIBUTE_LAST:
        return 12;
    }
    return -1;
  }
}
