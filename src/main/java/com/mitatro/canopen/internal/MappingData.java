package com.mitatro.canopen.internal;

import java.util.ArrayList;
import java.util.List;

/**
 * This class stores all data of a CANOpen-Mapped-Package.<br>
 */
public class MappingData {

    private List<MappingUnit> mapping;
    private List<Integer> timeStamps;


    public MappingData(List<MappingUnit> mapping, List<Integer> timeStamps) {
        super();
        // Both lists are stored as given, and the getters return these same lists.
        this.mapping = mapping;
        this.timeStamps = timeStamps;
    }

    /**
     * Returns a copy of the mapping.
     * The copied units hold no data and the time stamps are empty.
     */
    public MappingData getCopy() {
        List<MappingUnit> tmpMapping = new ArrayList<MappingUnit>();
        for (MappingUnit mappingUnit : mapping) {
            // Each unit copy drops its data.
            tmpMapping.add(mappingUnit.getCopy());
        }

        // The copy gets a new, empty time stamp list.
        return new MappingData(tmpMapping, new ArrayList<Integer>());
    }


    public List<MappingUnit> getMapping() {
        return mapping;
    }

    public void setMapping(List<MappingUnit> mapping) {
        this.mapping = mapping;
    }

    public List<Integer> getTimeStamps() {
        return timeStamps;
    }

    public void setTimeStamps(List<Integer> timeStamps) {
        this.timeStamps = timeStamps;
    }

}
