/*
 * A search condition used to build requests for the transport searcher.
 */
package com.obnera.bdp.query.transport;

import com.obnera.bdp.query.search.SearchConditionWrapper;

public class TransportCondition extends SearchConditionWrapper{

}
