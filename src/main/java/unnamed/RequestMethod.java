package unnamed;

import java.io.IOException;
import java.io.OutputStream;

public interface RequestMethod {
	/**
	 * @return Unique method id
	 */
	int getMethodId();
	
	boolean isExpired();
	
	/**
	 * Write request for method
	 */
	void writeRequest(OutputStream os) throws IOException;

	/**
	 *  Parse method response
	 */
	void readResponse(TypedDataInput in) throws IOException;
}
