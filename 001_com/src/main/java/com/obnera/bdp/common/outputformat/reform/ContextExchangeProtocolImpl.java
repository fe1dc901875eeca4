/*
 * Server-side object for Hadoop RPC: each remote call passes straight to the local ReformContext,
 * and the version and signature methods let the RPC layer check clients.
 */
package com.obnera.bdp.common.outputformat.reform;

import java.io.IOException;

import org.apache.hadoop.io.LongWritable;
import org.apache.hadoop.ipc.ProtocolSignature;

/**
 * Hadoop RPC side of ContextExchangeProtocol: answers remote counter requests from the context
 * that serves them.
 */
public class ContextExchangeProtocolImpl implements ContextExchangeProtocol {

	private final ReformContext context;

	public ContextExchangeProtocolImpl(ReformContext context) {
		this.context = context;
	}

	@Override
	public LongWritable getIncrementValue(ContextClassifier classifier, ReformPartition partition) {
		// The result comes wholly from the context; no state is kept here.
		return context.getIncrementValue(classifier, partition);
	}

	@Override
	public long getProtocolVersion(String protocol, long clientVersion) throws IOException {
		// Returns the interface's versionID constant, whatever version the client sends.
		return versionID;
	}

	@Override
	public ProtocolSignature getProtocolSignature(String protocol, long clientVersion, int clientMethodsHash) throws IOException {
		// Hadoop's helper builds the signature from this object's protocol methods for the client
		// to match.
		return ProtocolSignature.getProtocolSignature(this, protocol, clientVersion, clientMethodsHash);
	}
}
