/**
 * Holds only short and byte arrays, flat and per-row, with no behavior.
 */
public final class TileData
{
    short[] indexes;
    
    short[] [] rows;
    short[] [] columns;
    
    byte[] flags;
    
    byte[] [] flagRows;    
    byte[] [] colorRows;
    byte[] [] tileRows;
    byte[] [] maskRows; 
}
