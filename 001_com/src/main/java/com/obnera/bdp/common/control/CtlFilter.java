/*
 * Returns two fixed discard field names; the message argument is ignored.
 */
package com.obnera.bdp.common.control;

public class CtlFilter {

	public static String[] getDiscardFields(CtlMsg ctlMsg)
	{
		return new String[] { "MESSAGEINFO", "SHORTMESSAGECONTENT" };
	}

}
