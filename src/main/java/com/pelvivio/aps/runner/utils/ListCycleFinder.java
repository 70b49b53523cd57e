/*
 * Detects whether a list is one leading run of elements repeated back to back, comparing elements
 * only by hashCode. findCycle ends the run just before the first later element matching the first
 * element, checks the rest of the list against it and wraps the run and the repetition count in a
 * CycleResult. findCycle leaves the index map null.
 */
package com.pelvivio.aps.runner.utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ListCycleFinder
{
    public static class CycleResult<T>
    {
        private HashMap<Integer, T> indexMap;
        private ArrayList<T> prefix;
        private int period;

        public CycleResult(ArrayList<T>prefix, int period)
        {
            this.prefix = prefix;
            this.period = period;
        }

        public HashMap<Integer, T> getIndexMap()
        {
            return indexMap;
        }

        public int getPeriod()
        {
            return period;
        }

        public List<T> getPrefix()
        {
            return prefix;
        }

        public void setIndexMap(HashMap<Integer, T> indexMap)
        {
            this.indexMap = indexMap;
        }
    }

    public static <T> CycleResult<T> findCycle(List<T> list)
    {
        // Rejects an empty list, and an odd-length list whose first two elements differ in hash;
        // [A,A,A] passes because its first two are equal.
        if(list.isEmpty() || (!(list.size() > 1 && list.get(0).hashCode() == list.get(1).hashCode()) && list.size() % 2 == 1))
        {
            return new CycleResult<T>(null, 0);
        }
        int period = -1;
        T first = list.get(0);
        // The run can be at most half the list long, so it must occur at least twice; no match in
        // that range leaves period at -1.
        for(int i = 1; i < list.size() && i <= list.size()/2; i++)
        {
            if(list.get(i).hashCode() == first.hashCode())
            {
                period = i;
                break;
            }
        }
        if(-1 == period)
        {
            return new CycleResult<T>(null, 0);
        }

        ArrayList<T> prefix = new ArrayList<T>();
        for(int i = 0; i < period; i++)
        {
            prefix.add(list.get(i));
        }

        int cycleCount = 1;
        for(int i = period; i < list.size(); i++)
        {
            if(list.get(i).hashCode() == prefix.get(i % period).hashCode())
            {
                // The count rises at each position that ends a run, so [A,B,A,B] gives prefix
                // [A,B] and count 2, while a trailing partial run adds nothing.
                if(i % period == period - 1)
                {
                    cycleCount++;
                }
            }
            else
            {
                // A mismatch zeroes the count, but the prefix is still returned.
                cycleCount = 0;
                break;
            }
        }

        // The value passed is cycleCount, so getPeriod returns the number of whole repetitions.
        return new CycleResult<T>(prefix, cycleCount);
    }
}
