package com.renrilin.backup.manifest.transaction;

/**
 * A transaction that marks a step of a version reduction (retention run); it carries the keep
 * state the blocks still in use were marked with.
 */
public interface IVersionReductionTransaction extends ITransaction {

	public byte getKeepBlockState();
}
