/*
 * Defines the mark record that markable streams carry, and a callback contract for marks being
 * added and removed. The nested IAccessor lets an owner swap the handler with a set call and read
 * it back with a get call. TMark is a plain mutable record. Its constructors fill timestamp, type,
 * tag and flags, while the absolute size and position fields keep their default of 0 until
 * assigned.
 */
package com.welvono.CGMServer.Utils;

public interface IMarkableStream extends IMarkable
{
  String TypeID = "Interface.Markable.Stream";

  interface IMarksEventHandler
  {
    void DoOnMarkAdded(TMark Mark);

    void DoOnMarkRemoved(TMark Mark, boolean paramBoolean);

    interface IAccessor
    {
      void MarksEventHandler_Set(IMarksEventHandler MarksEventHandler);

      IMarksEventHandler MarksEventHandler_Get();
    }
  }

  public static class TMark
  {
    /**
     * One shared instance with all-zero fields and a null tag; its public fields are not final, so
     * writing to them affects every user of NullMark.
     */
    public static final TMark NullMark = new TMark(0L, 0, null);

    public long Timestamp;
    public int Type;
    /**
     * Tag and Flags are volatile, so their writes become visible to other threads; the other
     * fields are not volatile.
     */
    public volatile Object Tag;
    public volatile int Flags;
    public long AbsoluteSize;
    public long AbsolutePosition;

    /**
     * Flags defaults to 0 when omitted.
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
