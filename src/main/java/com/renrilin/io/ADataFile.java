package com.renrilin.io;

/**
 * Base of the data files.
 */
public abstract class ADataFile implements IDataFile {
}
