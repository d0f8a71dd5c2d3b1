/*
 * Mutable holder for one decoded lock report, filled by Utility.getLockState and checkLockState
 * and read by the sessions to choose their next command. A status frame sets the bolt, hook,
 * battery and both modes. A reply to the open command sets openMessage, and a failed reply sets
 * errorMessage instead, so which fields are filled depends on the frame parsed.
 */
package ru.talmerio.kerong.utility;

import ru.talmerio.kerong.enums.ControlType;
import ru.talmerio.kerong.enums.HookState;
import ru.talmerio.kerong.enums.LockState;

public class KerongLockState {
    private LockState lockState;
    private int batteryVoltageLevel;
    private boolean isReadCommand;
    private HookState hookState;
    private ControlType openMode;
    private ControlType closeMode;
    private String openMessage;
    private String errorMessage;
    private String deviceMacAddress;
    private String deviceName;

    /**
     * Until a status frame is parsed, the battery reads -5000 and the bolt state is undefined; the
     * other fields start as null or false.
     */
    public KerongLockState() {
        batteryVoltageLevel = -5000;
        lockState = LockState.STATE_UNDEFINED;
    }

    public int getBatteryVoltageLevel() {
        return batteryVoltageLevel;
    }

    public void setBatteryVoltageLevel(int batteryVoltageLevel) {
        this.batteryVoltageLevel = batteryVoltageLevel;
    }

    public LockState getLockState() {
        return lockState;
    }

    public void setLockState(LockState lockState) {
        this.lockState = lockState;
    }

    public boolean isReadCommand() {
        return isReadCommand;
    }

    public void setReadCommand(boolean readCommand) {
        isReadCommand = readCommand;
    }

    public HookState getHookState() {
        return hookState;
    }

    public void setHookState(HookState hookState) {
        this.hookState = hookState;
    }

    /**
     * The unlocking mode lives in the field openMode and the locking mode in closeMode; these
     * accessors expose them under the mode names.
     */
    public ControlType getUnlockingMode() {
        return openMode;
    }

    public void setUnlockingMode(ControlType openMode) {
        this.openMode = openMode;
    }

    public ControlType getLockingMode() {
        return closeMode;
    }

    public void setLockingMode(ControlType closeMode) {
        this.closeMode = closeMode;
    }

    public String getOpenMessage() {
        return openMessage;
    }

    public void setOpenMessage(String openMessage) {
        this.openMessage = openMessage;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public String getDeviceMacAddress() {
        return deviceMacAddress;
    }

    public void setDeviceMacAddress(String deviceMacAddress) {
        this.deviceMacAddress = deviceMacAddress;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String deviceName) {
        this.deviceName = deviceName;
    }
}
