package valvadex.lang;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class LicenseTest {

    @Test
    void textThatIsNotPcodeDashSecretIsRejected() {
        for (String bad : new String[] { null, "", "1234", "1234-", "-secret", "abc-secret" }) {
            assertThrows(IllegalArgumentException.class, () -> License.getKey(bad), String.valueOf(bad));
        }
    }
}
