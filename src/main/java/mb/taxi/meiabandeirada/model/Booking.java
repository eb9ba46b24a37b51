/*
 * Holds what TaxiApiService's BOOKING reader returns for the current ride, that is, the requests
 * and the optional service order. That reader never sets the cooperative or the driver.
 */
package mb.taxi.meiabandeirada.model;

import java.util.ArrayList;
import java.util.List;

/**
 * The current ride: its requests, its service order and the cooperative and driver shown.
 */
public class Booking {

    /**
     * Starts as an empty list, not null; the reader replaces it with the list read from
     * Solicitacoes.
     */
    private List<RideRequest> requests = new ArrayList<>();

    /**
     * Stays null when the answer has no OrdemServico.
     */
    private ServiceOrder serviceOrder;

    private Vehicle vehicle;

    private Driver driver;

    public List<RideRequest> getRequests() {
        return requests;
    }

    public void setRequests(List<RideRequest> requests) {
        this.requests = requests;
    }

    public ServiceOrder getServiceOrder() {
        return serviceOrder;
    }

    public void setServiceOrder(ServiceOrder serviceOrder) {
        this.serviceOrder = serviceOrder;
    }

    public Vehicle getVehicle() {
        return vehicle;
    }

    public void setVehicle(Vehicle vehicle) {
        this.vehicle = vehicle;
    }

    public Driver getDriver() {
        return driver;
    }

    public void setDriver(Driver driver) {
        this.driver = driver;
    }
}
