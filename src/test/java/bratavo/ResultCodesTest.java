/*
 * Checks the integer conversions of the ERROR_ID_AD and ATTRIBUTE_ID_AD enums as plain JUnit,
 * since no Android classes are used.
 */
package bratavo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class ResultCodesTest {

    @Test
    public void everyErrorCodeDecodesToItsConstant() {
        // Every constant must survive toInteger followed by fromInteger, so two constants sharing
        // one code would fail here.
        for (ERROR_ID_AD id : ERROR_ID_AD.values())
            assertEquals(id, ERROR_ID_AD.fromInteger(ERROR_ID_AD.toInteger(id)));
    }

    @Test
    public void unknownErrorCodeDecodesAsUnsupported() {
        // A code that no constant has, such as -7, decodes to RESULT_ERROR_UNSUPPORTED rather than
        // null.
        assertEquals(ERROR_ID_AD.RESULT_ERROR_UNSUPPORTED, ERROR_ID_AD.fromInteger(-7));
    }

    @Test
    public void attributeCodesFollowDeclarationOrder() {
        for (ATTRIBUTE_ID_AD id : ATTRIBUTE_ID_AD.values()) {
            // Attribute codes are expected to equal their ordinals, so reordering the constants
            // changes the codes.
            assertEquals(id.ordinal(), ATTRIBUTE_ID_AD.toInteger(id));
            assertEquals(id, ATTRIBUTE_ID_AD.fromInteger(ATTRIBUTE_ID_AD.toInteger(id)));
        }
        // Unlike error codes, unknown attribute codes decode to null; 13 is expected to lie past
        // the last ordinal.
        assertNull(ATTRIBUTE_ID_AD.fromInteger(-1));
        assertNull(ATTRIBUTE_ID_AD.fromInteger(13));
    }
}
