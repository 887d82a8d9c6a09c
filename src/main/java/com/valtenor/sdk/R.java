package com.valtenor.sdk;

public final class R
{
}
