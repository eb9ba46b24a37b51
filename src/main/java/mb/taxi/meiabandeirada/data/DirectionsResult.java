/*
 * Plain holder of one route as DIRECTIONS in TaxiApiService reads it: the points come from the
 * Pontos array, and the duration comes from Duracao and DuracaoTexto.
 */
package mb.taxi.meiabandeirada.data;

import com.mapbox.mapboxsdk.geometry.LatLng;

import java.util.List;

/**
 * A route: its points, its duration in minutes and the duration as text.
 */
public class DirectionsResult {

    /**
     * Each point is built from a two-number pair, latitude first, kept in the answer's order.
     */
    private List<LatLng> points;

    private Integer duration;

    private String durationText;

    public List<LatLng> getPoints() {
        return points;
    }

    public void setPoints(List<LatLng> points) {
        this.points = points;
    }

    public Integer getDuration() {
        return duration;
    }

    public void setDuration(Integer duration) {
        this.duration = duration;
    }

    public String getDurationText() {
        return durationText;
    }

    public void setDurationText(String durationText) {
        this.durationText = durationText;
    }
}
