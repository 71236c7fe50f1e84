/*
 * Turns Connect JSON text into ItemDto objects with one reused Gson instance, which binds JSON
 * fields to ItemDto's private fields by name. getItem expects a single object, while getItems
 * accepts either an array or a single object.
 */
package com.prilenex.android.service.connect.dto;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads ItemDtos from Connect's JSON replies.
 */
public class JsonMapper {
    private final Gson gson = new Gson();

    public ItemDto getItem(String json) {
        return gson.fromJson(json, ItemDto.class);
    }

    /**
     * A JSON array gives one item per element; a single object (the reply for one item id) gives a
     * list of that one item.
     */
    public List<ItemDto> getItems(String json) {
        JsonElement element = gson.fromJson(json, JsonElement.class);
        List<ItemDto> items = new ArrayList<ItemDto>();
        // A JSON null, a primitive, or input that yields no element at all gives an empty list
        // rather than an error.
        if (element != null && element.isJsonArray()) {
            for (JsonElement e : element.getAsJsonArray()) {
                items.add(gson.fromJson(e, ItemDto.class));
            }
        } else if (element != null && element.isJsonObject()) {
            items.add(gson.fromJson(element, ItemDto.class));
        }
        return items;
    }
}
