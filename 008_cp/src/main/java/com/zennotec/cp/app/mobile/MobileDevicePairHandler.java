package com.zennotec.cp.app.mobile;

/**
 * Single handler set through MobileApplication.setMobileDevicePairHandler that decides each
 * pairing request. Its return value is one of MobileApplication.PAIR_STATUS_* values.
 */
public interface MobileDevicePairHandler {
    /**
     * Invoked when a device requests pairing. The implementer has to make a decision whether
     * to allow or decline the pairing.
     * Throw exception in order to notify server about failed pairing operation.
     * @param info mobile device info
     * @param remainingAttempts attempts remaining for devices to enter their PIN
     * @param askForVerification flag to indicate if we should ask for user's approval after the end of this method
     * @return operation status - PAIR_STATUS_XXX
     */
    int pairDevice(MobileDeviceInfo info, int remainingAttempts, int askForVerification);
}
