package com.renlarix.vast.player.model.vo.verification;

/**
 * Verification failure kinds, each carrying the integer code returned by getErrorCode.
 */
public enum VastVerificationError
{
    RESOURCE_REJECTED(1),

    NOT_SUPPORTED(2),

    LOAD_ERROR(3);

    private final int errorCode;

    VastVerificationError(final int errorCode) {
        this.errorCode = errorCode;
    }

    /**
     * @return the integer error code for the verification error type
     */
    public final int getErrorCode() {
        return errorCode;
    }
}
