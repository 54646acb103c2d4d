/*
 * Stand-in for javax.comm.UnsupportedCommOperationException, which no package registry serves.
 */
package javax.comm;

public class UnsupportedCommOperationException extends Exception
{
}
