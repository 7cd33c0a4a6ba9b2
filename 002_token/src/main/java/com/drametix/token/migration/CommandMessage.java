package com.drametix.token.migration;

/**
 * Control message between coordinator and workers. The type tells the receiver what to do, and the
 * payload carries optional detail.
 */
class CommandMessage extends PriorityItem {

  private CoordinatorEvent type = CoordinatorEvent.Unknown;
  
  public CommandMessage(CoordinatorEvent type) {
    // Every command is given priority Integer.MAX_VALUE.
    super(Integer.MAX_VALUE, type);
    this.kind = ItemKind.Command;
    this.type = type;
  } // public CommandMessage(CoordinatorEvent type)
  
  public CommandMessage(CoordinatorEvent type, Object payload) {
    super(Integer.MAX_VALUE, type);
    this.kind = ItemKind.Command;
    this.type = type;
    this.payload = payload;
  } // public CommandMessage(CoordinatorEvent type, Object payload)
  
  public CoordinatorEvent getType() {
    return this.type;
  } // public CoordinatorEvent getType()
} // class CommandMessage extends PriorityItem
