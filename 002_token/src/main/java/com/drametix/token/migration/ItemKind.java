/*
 * Tells data items from command items; PriorityItem's public constructor picks Data.
 */
package com.drametix.token.migration;

//////////////////////////////////////////////////////////////////////////////
public enum ItemKind
{
	Data,
	Command
}
