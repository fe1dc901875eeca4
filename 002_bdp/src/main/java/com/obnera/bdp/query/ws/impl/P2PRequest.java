package com.obnera.bdp.query.ws.impl;

/**
 * 点对点服务请求: the same parameters as the SP request.
 */
public class P2PRequest extends SPRequest {
}
