/*
 * A web service interface offering two XML-string operations, one for SP and one for
 * point-to-point SMS detail queries.
 */
package com.obnera.bdp.query.ws;

import javax.jws.WebMethod;
import javax.jws.WebService;

@WebService
public interface SMSService {

    @WebMethod(operationName = "getSMSDetailsSP")
    String getSPDetail(String xml);

    @WebMethod(operationName = "getSMSDetailsPointToPoint")
    String getP2PDetail(String xml);
}
