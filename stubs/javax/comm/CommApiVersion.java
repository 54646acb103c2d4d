/*
 * Stand-in for the javax.comm library, which no package registry serves. Its presence tells
 * Settings that the library is there; the ports are handled by gnu.io.
 */
package javax.comm;

public class CommApiVersion
{
}
