/*
 * Stand-in for the WeChat open SDK's response base class (no registry serves the SDK): the result
 * code WeChat answers a request with (0 done, -1 error, -2 cancelled by the user).
 */
package com.tencent.mm.opensdk.modelbase;

/**
 * The SDK's BaseResp is abstract, but this one can be created directly.
 */
public class BaseResp {
    public int errCode;
}
