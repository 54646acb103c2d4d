/*
 * Stand-in for javax.comm.PortInUseException, which no package registry serves.
 */
package javax.comm;

public class PortInUseException extends Exception
{
}
