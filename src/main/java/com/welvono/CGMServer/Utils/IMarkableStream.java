package com.welvono.CGMServer.Utils;

public abstract interface IMarkableStream extends IMarkable
{
  public static final String TypeID = "Interface.Markable.Stream";

  /**
   * The boolean in DoOnMarkRemoved is passed through unnamed, so its meaning is set by the
   * callers.
   */
  public static abstract interface IMarksEventHandler
  {
    public abstract void DoOnMarkAdded(IMarkableStream.TMark paramTMark);

    public abstract void DoOnMarkRemoved(IMarkableStream.TMark paramTMark, boolean paramBoolean);

    public static abstract interface IAccessor
    {
      public abstract void MarksEventHandler_Set(IMarkableStream.IMarksEventHandler paramIMarksEventHandler);

      public abstract IMarkableStream.IMarksEventHandler MarksEventHandler_Get();
    }
  }

  /**
   * Tag and Flags are volatile so writes by one thread are seen by readers elsewhere; the other
   * fields are not.
   */
  public static class TMark
  {
    /**
     * Shared instance: every field is public and mutable, so writing to it changes every use of
     * NullMark.
     */
    public static final TMark NullMark = new TMark(0L, 0, null);

    public long Timestamp;
    public int Type;
    public volatile Object Tag;
    public volatile int Flags;
    public long AbsoluteSize;
    public long AbsolutePosition;

    /**
     * Flags start at 0; AbsoluteSize and AbsolutePosition stay 0 until assigned.
     */
    public TMark(long pTimestamp, int pType, Object pTag)
    {
      this(pTimestamp, pType, pTag, 0);
    }

    public TMark(long pTimestamp, int pType, Object pTag, int pFlags) {
      this.Timestamp = pTimestamp;
      this.Type = pType;
      this.Tag = pTag;
      this.Flags = pFlags;
    }

    public TMark(long pTimestamp) {
      this(pTimestamp, 0, null, 0);
    }
  }
}
