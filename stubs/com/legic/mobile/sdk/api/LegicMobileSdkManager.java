// Stand-in for the LEGIC mobile SDK, which no registry serves: only what this app calls.
// Its backend is standin.Backend, in this process; the BLE reader it meets is a standin.Lock.
// Events come back later, posted to the main looper, as from the real SDK.
package com.legic.mobile.sdk.api;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.legic.mobile.sdk.api.exception.LegicMobileSdkException;
import com.legic.mobile.sdk.api.listener.LegicMobileSdkEventListener;
import com.legic.mobile.sdk.api.listener.LegicMobileSdkPasswordEventListener;
import com.legic.mobile.sdk.api.listener.LegicMobileSdkRegistrationEventListener;
import com.legic.mobile.sdk.api.listener.LegicMobileSdkSynchronizeEventListener;
import com.legic.mobile.sdk.api.listener.LegicNeonFileEventListener;
import com.legic.mobile.sdk.api.listener.LegicReaderEventListener;
import com.legic.mobile.sdk.api.types.ConfirmationMethod;
import com.legic.mobile.sdk.api.types.LcMessageMode;
import com.legic.mobile.sdk.api.types.LegicMobileSdkErrorReason;
import com.legic.mobile.sdk.api.types.LegicMobileSdkFileAddressingMode;
import com.legic.mobile.sdk.api.types.LegicMobileSdkPushType;
import com.legic.mobile.sdk.api.types.LegicMobileSdkStatus;
import com.legic.mobile.sdk.api.types.LegicNeonFile;
import com.legic.mobile.sdk.api.types.LegicNeonFileDefaultMode;
import com.legic.mobile.sdk.api.types.LegicNeonFileState;
import com.legic.mobile.sdk.api.types.RfInterface;
import com.legic.mobile.sdk.api.types.RfInterfaceState;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import standin.Backend;
import standin.Lock;

public class LegicMobileSdkManager {
    private static final LegicMobileSdkStatus OK = new LegicMobileSdkStatus(LegicMobileSdkStatus.Error.NONE, null);
    private static LegicMobileSdkManager instance;

    private final Context context;
    private final Map<Class<?>, Set<Object>> listeners = new HashMap<>();
    private boolean started;
    private boolean lcProjectAddressing;
    private boolean bleActive;
    private String deviceId;
    // The invitation code that registered this phone: its wallet of files at the backend.
    private String wallet;
    private Lock lock;

    private LegicMobileSdkManager(Context context) {
        this.context = context;
    }

    /** The one manager of the process (of its application). */
    public static synchronized LegicMobileSdkManager getInstance(Context context) {
        Context application = context.getApplicationContext();
        if (instance == null || instance.context != application) {
            instance = new LegicMobileSdkManager(application);
        }
        return instance;
    }

    /**
     * This stub ignores all four arguments and only sets the started flag, so no credentials are
     * checked and no backend URL is contacted, unlike the LEGIC SDK, which uses them to set itself
     * up for its backend.
     */
    public void start(long mobileAppId, String techUser, String techPassword, String backendUrl)
            throws LegicMobileSdkException {
        started = true;
    }

    public boolean isStarted() {
        return started;
    }

    public void registerForSynchronizeEvents(LegicMobileSdkSynchronizeEventListener listener) throws LegicMobileSdkException {
        listen(LegicMobileSdkSynchronizeEventListener.class, listener);
    }

    public void registerForRegistrationEvents(LegicMobileSdkRegistrationEventListener listener) throws LegicMobileSdkException {
        listen(LegicMobileSdkRegistrationEventListener.class, listener);
    }

    public void registerForReaderEvents(LegicReaderEventListener listener) throws LegicMobileSdkException {
        listen(LegicReaderEventListener.class, listener);
    }

    public void registerForFileEvents(LegicNeonFileEventListener listener) throws LegicMobileSdkException {
        listen(LegicNeonFileEventListener.class, listener);
    }

    public void registerForPasswordEvents(LegicMobileSdkPasswordEventListener listener) throws LegicMobileSdkException {
        listen(LegicMobileSdkPasswordEventListener.class, listener);
    }

    public void registerForSdkEvents(LegicMobileSdkEventListener listener) throws LegicMobileSdkException {
        listen(LegicMobileSdkEventListener.class, listener);
    }

    public void unregisterAnyEvents(Object listener) {
        for (Set<Object> kind : listeners.values()) {
            kind.remove(listener);
        }
    }

    public void initiateRegistration(String deviceId, List<RfInterface> interfaces, ConfirmationMethod method,
                                     String pushToken, LegicMobileSdkPushType pushType) {
        this.deviceId = deviceId;
        later(() -> tell(LegicMobileSdkRegistrationEventListener.class, l -> l.backendRegistrationStartDoneEvent(OK)));
    }

    /** Succeeds for an invitation code that the backend gave out, after initiateRegistration. */
    public void register(String invitationCode) {
        later(() -> {
            final LegicMobileSdkStatus status;
            if (deviceId != null && Backend.files(invitationCode) != null) {
                wallet = invitationCode;
                status = OK;
            } else {
                status = failed(LegicMobileSdkStatus.Error.INVALID_INVITATION_CODE, 404,
                        "unknown invitation code " + invitationCode);
            }
            tell(LegicMobileSdkRegistrationEventListener.class, l -> l.backendRegistrationFinishedDoneEvent(status));
        });
    }

    public boolean isRegisteredToBackend() {
        return wallet != null;
    }

    public void unregister() {
        wallet = null;
        deviceId = null;
        later(() -> tell(LegicMobileSdkRegistrationEventListener.class, l -> l.backendUnregisterDoneEvent(OK)));
    }

    /** Deploys the files that the backend holds for this phone. */
    public void synchronizeWithBackend() {
        later(() -> {
            tell(LegicMobileSdkSynchronizeEventListener.class, LegicMobileSdkSynchronizeEventListener::backendSynchronizeStartEvent);
            if (wallet == null) {
                LegicMobileSdkStatus status = failed(LegicMobileSdkStatus.Error.NOT_REGISTERED, 401, "not registered");
                tell(LegicMobileSdkSynchronizeEventListener.class, l -> l.backendSynchronizeDoneEvent(status));
                return;
            }
            for (LegicNeonFile file : files()) {
                if (file.state != LegicNeonFileState.DEPLOYED) {
                    file.state = LegicNeonFileState.DEPLOYED;
                    tell(LegicNeonFileEventListener.class, l -> l.backendFileChangedEvent(file));
                }
            }
            tell(LegicMobileSdkSynchronizeEventListener.class, l -> l.backendSynchronizeDoneEvent(OK));
        });
    }

    /** A push from the backend means that new data waits. */
    public void handlePushMessage(Intent intent) {
        synchronizeWithBackend();
    }

    public List<LegicNeonFile> getAllFiles() throws LegicMobileSdkException {
        return files();
    }

    private List<LegicNeonFile> files() {
        return wallet == null ? new ArrayList<>() : Backend.files(wallet);
    }

    public void activateFile(LegicNeonFile file) throws LegicMobileSdkException {
        if (file.state != LegicNeonFileState.DEPLOYED) {
            throw new LegicMobileSdkException("File not deployed: " + file);
        }
        file.activated = true;
    }

    public void deactivateFile(LegicNeonFile file) throws LegicMobileSdkException {
        file.activated = false;
        file.isDefault = false;
    }

    public void setDefault(LegicNeonFile file, LegicNeonFileDefaultMode mode, boolean isDefault) throws LegicMobileSdkException {
        file.isDefault = isDefault;
    }

    public void setLcProjectAddressingMode(boolean on) throws LegicMobileSdkException {
        lcProjectAddressing = on;
    }

    public boolean isRfInterfaceSupported(RfInterface rfInterface) throws LegicMobileSdkException {
        return rfInterface == RfInterface.BLE;
    }

    public boolean isRfInterfaceHardwareEnabled(RfInterface rfInterface) throws LegicMobileSdkException {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        return adapter != null && adapter.isEnabled();
    }

    public boolean isRfInterfaceActive(RfInterface rfInterface) throws LegicMobileSdkException {
        return bleActive;
    }

    public void activateRfInterface(RfInterface rfInterface) throws LegicMobileSdkException {
        bleActive = true;
        later(() -> tell(LegicMobileSdkEventListener.class, l -> l.sdkRfInterfaceChangeEvent(rfInterface, RfInterfaceState.ACTIVE)));
    }

    public String getCurrentBleRole() throws LegicMobileSdkException {
        return bleActive ? "PERIPHERAL" : "NONE";
    }

    /** The phone is held to a lock: it reads the activated default file, if any, and answers. */
    public void holdTo(Lock reader) {
        later(() -> {
            for (LegicNeonFile file : files()) {
                if (file.activated && file.isDefault) {
                    lock = reader;
                    LegicMobileSdkFileAddressingMode mode = lcProjectAddressing
                            ? LegicMobileSdkFileAddressingMode.LC_PROJECT : LegicMobileSdkFileAddressingMode.FILE_ID;
                    tell(LegicReaderEventListener.class, l -> l.readerConnectEvent(reader.id(), mode, 0, RfInterface.BLE));
                    tell(LegicReaderEventListener.class, l -> l.readerReadFileEvent(file, RfInterface.BLE));
                    byte[] answer = reader.answer(file);
                    tell(LegicReaderEventListener.class,
                            l -> l.readerLcMessageEvent(answer, LcMessageMode.ENCRYPTED_MACED_FILE_KEYS, RfInterface.BLE));
                    return;
                }
            }
        });
    }

    public void sendLcMessage(byte[] data, LcMessageMode mode, RfInterface rfInterface) throws LegicMobileSdkException {
        if (lock == null) {
            throw new LegicMobileSdkException("No reader connected");
        }
        lock.received.add(data);
    }

    private static LegicMobileSdkStatus failed(LegicMobileSdkStatus.Error error, int code, String text) {
        return new LegicMobileSdkStatus(error,
                new LegicMobileSdkErrorReason(LegicMobileSdkErrorReason.ReasonType.BACKEND_ERROR, code, text));
    }

    private void listen(Class<?> kind, Object listener) {
        listeners.computeIfAbsent(kind, k -> new LinkedHashSet<>()).add(listener);
    }

    private void later(Runnable event) {
        new Handler(Looper.getMainLooper()).post(event);
    }

    private <T> void tell(Class<T> kind, Consumer<T> event) {
        for (Object listener : new ArrayList<>(listeners.getOrDefault(kind, Set.of()))) {
            event.accept(kind.cast(listener));
        }
    }
}
