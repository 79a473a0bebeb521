import com.zalbemex.jds.Row;
import com.zalbemex.jds.Stage;

/**
 * Example transformer stage: writes each input row with its second column upper-cased, and
 * rejects the rows whose first column is empty.
 */
public class UpperCaseStage extends Stage
{
	/**
	 * Transforms or rejects one input row a call.
	 *
	 * @return OUTPUT_STATUS_END_OF_DATA once the input link has no more rows
	 */
	public int process()
	{
		Row row = readRow();
		if (row == null)
			return OUTPUT_STATUS_END_OF_DATA;
		boolean rejected = row.getValueAsString(0) == null && hasRejectLink();
		Row result = rejected ? createRejectRow() : createOutputRow();
		for (int index = 0; index < row.getColumnCount(); index++)
			result.setValueAsString(index, row.getValueAsString(index));
		if (rejected)
		{
			rejectRow(result);
		}else
		{
			String name = row.getValueAsString(1);
			result.setValueAsString(1, name == null ? null : name.toUpperCase());
			writeRow(result);
		}
		return OUTPUT_STATUS_READY;
	}
}
