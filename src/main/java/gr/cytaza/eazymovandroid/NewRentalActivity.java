package gr.cytaza.eazymovandroid;

public class NewRentalActivity extends MyFragment {
}
