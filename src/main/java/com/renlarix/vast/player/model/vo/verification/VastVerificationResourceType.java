package com.renlarix.vast.player.model.vo.verification;

/**
 * Kinds of verification resources.
 */
public enum VastVerificationResourceType
{
    /**
     * It is the only kind, so every typed verification resource is JavaScript.
     */
    JAVASCRIPT
}
