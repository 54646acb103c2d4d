package communication.handler;

import communication.protocol.ChunkReader;
import communication.protocol.ChunkWriter;

/**
 * <p>
 * CapabilityHandler
 * </p>
 * <p>&nbsp;</p>
 * is an interface that must be implemented to provide a BISON protocol
 * facilities for an optional feature other than the minimum requirement
 * specified within the Core Section of the SDK or to implement your own
 * capability extension.
 */

public interface CapabilityHandler {

/**
 * This method initialises the handler and returns a bit mask denoting the
 * capabilities supported by the handler.
 *
 * @return the bitmask of the capabilities supported by this handler
 */

int initializeHandler ( ChunkReader reader, ChunkWriter writer );

/**
 * This method disposes the handler
 *
 */

void disposeHandler();

/**
 * This method cancels any handler operation
 *
 */

void cancelHandler();

}
