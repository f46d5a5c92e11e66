/*
 * SQLException subclass that the driver raises with only a message.
 */
package JaldaTix;

import java.sql.SQLException;

/**
 * The error the driver's JDBC objects raise, carrying only a message.
 */
public class DriverException extends SQLException {
	public DriverException(String message) {
		super(message);
	}
}
