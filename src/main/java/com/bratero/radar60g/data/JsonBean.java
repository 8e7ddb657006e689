package com.bratero.radar60g.data;

import java.util.List;

/**
 * One province of assets/province.json, as Gson reads it: its name and its cities, each with its
 * areas.
 */
public class JsonBean {

    private String name;
    private List<CityBean> city;

    public String getPickerViewText() {
        return name;
    }

    public List<CityBean> getCityList() {
        return city;
    }

    public static class CityBean {
        private String name;
        private List<String> area;

        public String getName() {
            return name;
        }

        public List<String> getArea() {
            return area;
        }
    }
}
