// Stand-in for the LEGIC backend: in-process state that the hotel's connector stand-in and the
// SDK stand-in share. The connector gets invitation codes and orders key files here; the SDK
// registers with a code and finds the files ordered under it when it synchronises.
package standin;

import com.legic.mobile.sdk.api.types.LegicNeonFile;

import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Backend {
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Map<String, List<LegicNeonFile>> WALLETS = new HashMap<>();
    private static int lastFileId;

    /** A fresh invitation code, with an empty wallet of files. */
    public static synchronized String invite() {
        String code = String.format("%010d", RANDOM.nextInt(Integer.MAX_VALUE));
        WALLETS.put(code, new ArrayList<>());
        return code;
    }

    /** Orders a key file with this meta data for the phone registered with the code. */
    public static synchronized void order(String invitationCode, Map<String, String> metaData) {
        byte[] fileId = ByteBuffer.allocate(4).putInt(++lastFileId).array();
        WALLETS.get(invitationCode).add(new LegicNeonFile(fileId, metaData));
    }

    /** The files ordered under the code, or null for a code never given out. */
    public static synchronized List<LegicNeonFile> files(String invitationCode) {
        List<LegicNeonFile> files = WALLETS.get(invitationCode);
        return files == null ? null : new ArrayList<>(files);
    }
}
