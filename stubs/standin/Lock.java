// Stand-in for a hotel room's BLE lock, which a run or a test holds the phone to
// (LegicMobileSdkManager.holdTo). Its LC message answer: one status byte (0: access granted,
// WRONG_ROOM: the key is for another room), then the lock's identification bytes.
package standin;

import com.legic.mobile.sdk.api.types.LegicNeonFile;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public class Lock {
    public static final int WRONG_ROOM = 2;

    private final String room;
    /** The LC messages that the phone sent to this lock. */
    public final List<byte[]> received = new ArrayList<>();

    public Lock(String room) {
        this.room = room;
    }

    public long id() {
        return room.hashCode();
    }

    public byte[] answer(LegicNeonFile file) {
        byte[] id = room.getBytes(StandardCharsets.US_ASCII);
        byte[] answer = new byte[id.length + 1];
        answer[0] = (byte) (room.equals(file.getMetaDataStringValue("RoomNumber")) ? 0 : WRONG_ROOM);
        System.arraycopy(id, 0, answer, 1, id.length);
        return answer;
    }
}
