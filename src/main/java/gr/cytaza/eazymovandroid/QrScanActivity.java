package gr.cytaza.eazymovandroid;

public class QrScanActivity extends MyFragment {
}
