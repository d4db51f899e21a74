package com.renlarix.vast.player.model.vo.verification;

/**
 * A verification script resource; VastVerification's resourceType tells which kind it is.
 */
public abstract class VastBaseVerificationResource
{
}
