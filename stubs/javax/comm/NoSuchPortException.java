/*
 * Stand-in for javax.comm.NoSuchPortException, which no package registry serves.
 */
package javax.comm;

public class NoSuchPortException extends Exception
{
}
