package app.remote.callback;

import app.model.Category;

import java.util.ArrayList;

/** Receives a page of categories with the result, status and message. */
public interface CategoryListCallback {
    void onStart();

    void onResult(String result, String status, String message, ArrayList<Category> categories);
}
