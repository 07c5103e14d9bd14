/*
 * Lists the result codes shared by the adapters: 0 for success and negative values for errors,
 * grouped in bands (-1 to -3, -50, -100 to -104, -150 to -154, -200 and -201, -250, -1000). The
 * codes are fixed by explicit switches, not by ordinal(), so reordering the constants keeps the
 * numbers. Adapter methods return these integers, and fromInteger turns them back into constants.
 */
package bratavo;

public enum ERROR_ID_AD {
  RESULT_SUCCESS,
  RESULT_ERROR,
  RESULT_ERROR_NOT_AVAILABLE,
  RESULT_ERROR_UNSUPPORTED,
  RESULT_ERROR_NOT_INITIALIZED,
  RESULT_ERROR_IO_COMMUNICATION,
  RESULT_ERROR_TIMEOUT,
  RESULT_ERROR_NOT_PAIRED,
  RESULT_ERROR_NOT_CONNECTED,
  RESULT_ERROR_ALREADY_CONNECTED,
  RESULT_ERROR_INVALID_RESPONSE,
  RESULT_ERROR_BUFFER_SIZE,
  RESULT_ERROR_PARAMETER,
  RESULT_ERROR_TERMINAL_LOCKED,
  RESULT_ERROR_PARAMETER_LEN,
  RESULT_ERROR_MEMORY,
  RESULT_ERROR_FILE_OPERATION,
  RESULT_ERROR_JVM,
  RESULT_FORCE_UNSOLICITED_MSG;

  /**
   * Any code not listed, for example 5 or -99, maps to RESULT_ERROR_UNSUPPORTED instead of null. A
   * returned RESULT_ERROR_UNSUPPORTED is therefore either a real -3 or an unknown code.
   */
  static ERROR_ID_AD fromInteger(int x) {
    switch(x) {
      case 0:
        return RESULT_SUCCESS;
      case -1:
        return RESULT_ERROR;
      case -2:
        return RESULT_ERROR_NOT_AVAILABLE;
      case -3:
        return RESULT_ERROR_UNSUPPORTED;
      case -50:
        return RESULT_ERROR_NOT_INITIALIZED;
      case -100:
          return RESULT_ERROR_IO_COMMUNICATION;
      case -101:
          return RESULT_ERROR_TIMEOUT;
      case -102:
        return RESULT_ERROR_NOT_PAIRED;
      case -103:
        return RESULT_ERROR_NOT_CONNECTED;
      case -104:
          return RESULT_ERROR_ALREADY_CONNECTED;
      case -150:
        return RESULT_ERROR_INVALID_RESPONSE;
      case -151:
        return RESULT_ERROR_BUFFER_SIZE;
      case -152:
        return RESULT_ERROR_PARAMETER;
      case -153:
          return RESULT_ERROR_TERMINAL_LOCKED;
      case -154:
          return RESULT_ERROR_PARAMETER_LEN;
      case -200:
          return RESULT_ERROR_MEMORY;
      case -201:
          return RESULT_ERROR_FILE_OPERATION;
      case -250:
          return RESULT_ERROR_JVM;
      case -1000:
          return RESULT_FORCE_UNSOLICITED_MSG;
    }
    return RESULT_ERROR_UNSUPPORTED;
  }

  /**
   * Each constant has a case, so the trailing -1, which matches RESULT_ERROR's own code, is
   * reached only if a constant lacks one; a null argument throws NullPointerException at the
   * switch.
   */
  static int toInteger(ERROR_ID_AD x) {
    switch(x) {
      case RESULT_SUCCESS:
        return 0;
      case RESULT_ERROR:
        return -1;
      case RESULT_ERROR_NOT_AVAILABLE:
        return -2;
      case RESULT_ERROR_UNSUPPORTED:
        return -3;
      case RESULT_ERROR_NOT_INITIALIZED:
        return -50;
      case RESULT_ERROR_IO_COMMUNICATION:
        return -100;
      case RESULT_ERROR_TIMEOUT:
        return -101;
      case RESULT_ERROR_NOT_PAIRED:
        return -102;
      case RESULT_ERROR_NOT_CONNECTED:
        return -103;
      case RESULT_ERROR_ALREADY_CONNECTED:
        return -104;
       case RESULT_ERROR_INVALID_RESPONSE:
        return -150;
      case RESULT_ERROR_BUFFER_SIZE:
        return -151;
      case RESULT_ERROR_PARAMETER:
        return -152;
      case RESULT_ERROR_TERMINAL_LOCKED:
          return -153;
      case RESULT_ERROR_PARAMETER_LEN:
          return -154;
      case RESULT_ERROR_MEMORY:
          return -200;
      case RESULT_ERROR_FILE_OPERATION:
          return -201;
      case RESULT_ERROR_JVM:
          return -250;
      case RESULT_FORCE_UNSOLICITED_MSG:
          return -1000;
    }
    return -1;
  }
}
