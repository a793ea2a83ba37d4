package gr.cytaza.eazymovandroid;

public class RentalsActivity extends MyFragment {
}
