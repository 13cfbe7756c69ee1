package com.pb.spectrum.platform.server.runtime.core.protocol.esclient;

import com.pb.spectrum.api.protocolhandler.StreamProtocolHandler;
import com.pb.spectrum.platform.server.runtime.core.protocol.esclient.fileserver.ESClientFileServer;

/**
 * Opens esclient URLs (client streams by id) the way esfile URLs are opened: through the file
 * server that accepts them, here ESClientFileServer.
 */
@StreamProtocolHandler(protocol = ESClientFileServer.PROTOCOL)
public class Handler extends com.pb.spectrum.platform.server.runtime.core.protocol.esfile.Handler
{
}
