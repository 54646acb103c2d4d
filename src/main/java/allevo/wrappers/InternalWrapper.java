/*
 * Forwards register reads and writes for a given module to an InternalHandler, turning any thrown
 * exception into a printed stack trace and a false result.
 */
package allevo.wrappers;

import communication.handler.internal.InternalHandler;

public class InternalWrapper
{

  InternalHandler internal;
  
  public InternalWrapper(InternalHandler internal)
  {
    this.internal = internal;
  }
  
  public boolean writeRegister(int module, int register, int[] data)
  {
    try 
    {
      // Callers cannot tell a handler exception from the handler itself returning false.
      return internal.writeRegister(module, register, data);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      return false;
    }
  }
  public boolean readRegister(int module, int register, int[] data)
  {
    try 
    {
      return internal.readRegister(module, register, data);
    }
    catch (Exception e)
    {
      e.printStackTrace();
      return false;
    }
  }

  
} // InternalWrapper
