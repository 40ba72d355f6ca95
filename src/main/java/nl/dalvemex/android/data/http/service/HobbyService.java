package nl.dalvemex.android.data.http.service;

import java.util.List;

import nl.dalvemex.android.data.model.Hobby;
import retrofit2.Call;
import retrofit2.http.GET;

/**
 * Java, so Kotlin callers may use both getHobbies() and the property form hobbies.
 */
public interface HobbyService {
    @GET("hobbies")
    Call<List<Hobby>> getHobbies();
}
