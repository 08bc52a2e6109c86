/*
 * Base object with a two-step teardown. Destroy runs the overridable DoDestroy hook, then marks
 * the object destroyed. Exists and CheckExistance read that mark. DestroyOfNonInterruptible
 * repeats Destroy whenever it is interrupted, until a call finishes.
 */
package com.welvono.CGMServer.Utils;

public class TDestroyableObject extends TObject implements IDestroyableObject, IExistableObject
{
	protected void DoDestroy(boolean flCancel) throws Exception {
	}

	public void Destroy(boolean flCancel) throws Exception
	{
		DoDestroy(flCancel);
		// The flag is set only after DoDestroy returns, so if the hook throws, Exists stays true.
		flDestroyed = true;
	}

	public void Destroy() throws Exception
	{
		Destroy(false);
	}

	/**
	 * Each retry calls DoDestroy again from the start, so the hook must tolerate running more than
	 * once; any exception other than InterruptedException still escapes the loop.
	 */
	public void DestroyOfNonInterruptible() throws Exception
	{
		while (true)
		{
			try
			{
				Destroy();
				break;
			}
			catch (InterruptedException ex) {
				// interrupted: retry until destroyed
			}
		}
	}

	public boolean Exists()
	{
		return !flDestroyed;
	}

	public void CheckExistance() throws ObjectIsNotExistException
	{
		if (!Exists()) { throw new ObjectIsNotExistException();}
	}

	/**
	 * Volatile so that other threads calling Exists see the destroyed state.
	 */
	public volatile boolean flDestroyed = false;
}
