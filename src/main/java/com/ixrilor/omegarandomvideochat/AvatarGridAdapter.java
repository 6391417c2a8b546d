/*
 * Fills each grid cell from one JSON object: the image is looked up as a drawable resource by its
 * "id" text in the app's own package, and the check mark is shown when "checked" is true.
 */
package com.ixrilor.omegarandomvideochat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import java.util.ArrayList;

import org.json.JSONObject;

/** Cells of the avatar grid: the drawable named by "id" and a check mark when "checked". */
class AvatarGridAdapter extends ArrayAdapter<JSONObject> {
    /**
     * The same list handed to the superclass, so the count the grid asks for and the objects read
     * here always agree.
     */
    public final ArrayList<JSONObject> items;
    private final Context context;

    public AvatarGridAdapter(Context context, ArrayList<JSONObject> objects) {
        super(context, R.layout.cell_avatar, objects);
        this.context = context;
        items = objects;
    }

    @Override
    public View getView(int position, View cell, ViewGroup parent) {
        // Recycled cells are reused as they are; both the image and the check mark are set again
        // below, so no state from an earlier position carries over.
        if (cell == null) {
            cell = LayoutInflater.from(context).inflate(R.layout.cell_avatar, parent, false);
        }
        JSONObject avatar = items.get(position);
        ((ImageView) cell.findViewById(R.id.avatar_cell_image)).setImageResource(context.getResources().getIdentifier(
                AppController.getStringOrEmpty(avatar, "id"), "drawable", context.getPackageName()));
        // INVISIBLE rather than GONE keeps the check mark's space, so checked and unchecked cells
        // keep one layout.
        cell.findViewById(R.id.avatar_cell_check).setVisibility(
                AppController.getBooleanOrFalse(avatar, "checked") ? View.VISIBLE : View.INVISIBLE);
        return cell;
    }
}
