// Stand-in for EasyPhotos' Photo (com.huantansheng.easyphotos.models.album.entity), which is not served.
package com.huantansheng.easyphotos.models.album.entity;

public class Photo {
    public String name;
    public String path;
    public String type;
    public int width;
    public int height;
    public long size;
    public long time;
    public boolean selectedOriginal;

    public Photo(String name, String path, long time, int width, int height, long size, String type) {
        this.name = name;
        this.path = path;
        this.time = time;
        this.width = width;
        this.height = height;
        this.size = size;
        this.type = type;
    }
}
