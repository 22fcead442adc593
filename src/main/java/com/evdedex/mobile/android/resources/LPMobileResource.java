package com.evdedex.mobile.android.resources;

/**
 * Anchor for getResourceAsStream: the SDK's default data files sit beside this class.
 */
public class LPMobileResource
{
}
